/*
 * Offers three levels of value protection for method arguments and results: an immutability test,
 * a one-level copy and a full object-graph copy. `deepClone` checks the filter and immutability,
 * then looks the value up in a per-thread identity map so shared or cyclic references are copied
 * once, and otherwise hands it to `deepCopy`. `deepCopy` rebuilds arrays, collections and maps
 * element by element, recursing through `deepClone` with each element's resolved declared type.
 * Any other object is copied with `shallowClone`, and its fields are then deep-copied by
 * `DeepCloneUtils.deepCloneFields`. Only the outermost `deepClone` call on a thread creates and
 * removes the map.
 */
package com.gitee.selrelor.aocache;

import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.Primitives;
import com.google.common.reflect.TypeToken;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 数据保护工具类,提供不可变类型判断,浅层克隆与深度克隆.
 * <li>不可变对象及过滤函数判定的类型不克隆,原样返回</li>
 * <li>JDK自身的类不通过反射访问其字段</li>
 */
public class DataProtections {

	/**
	 * 对象过滤函数,判定为true的类型不克隆,保持原引用
	 */
	public interface IdentityFilter {
		/**
		 * Receives the declared type after generic resolution, such as `Item` for a `List<Item>`
		 * element, not the runtime class of the value.
		 */
		boolean identity(TypeToken<?> type);
	}

	/**
	 * Final JDK value types. `isImmutable` compares classes by exact match, so subclasses of these
	 * are not covered.
	 */
	private static final ImmutableSet<Class<?>> IMMUTABLE_CLASSES = ImmutableSet.<Class<?>>of(String.class,
			BigInteger.class, BigDecimal.class, UUID.class, Locale.class, Class.class, Instant.class,
			Duration.class, LocalDate.class, LocalTime.class, LocalDateTime.class);

	/** 一次深度克隆中原对象到克隆对象的映射,共享引用及循环引用只克隆一次 */
	private static final ThreadLocal<Map<Object, Object>> CLONES = new ThreadLocal<>();

	/**
	 * @param clazz 类型
	 * @return 基本类型,包装类,String,枚举及JDK不可变值类型返回true
	 */
	public static boolean isImmutable(Class<?> clazz) {
		// Checking `Enum` with `isAssignableFrom` also covers enum constants that have bodies,
		// whose runtime class is an anonymous subclass.
		return clazz.isPrimitive() || Primitives.isWrapperType(clazz) || Enum.class.isAssignableFrom(clazz)
				|| IMMUTABLE_CLASSES.contains(clazz);
	}

	/**
	 * @param value 对象
	 * @return 对象为null或其实际类型不可变时返回true
	 */
	public static boolean isImmutable(Object value) {
		// Treating null as immutable lets every cloning path return null unchanged before calling
		// `getClass()`.
		return value == null || isImmutable(value.getClass());
	}

	/**
	 * @param value 对象
	 * @param type 对象类型
	 * @return 对象或给定类型不可变时返回true
	 */
	public static boolean isImmutable(Object value, Class<?> type) {
		// Either the declared type or the runtime class can make the value immutable, so a field
		// declared as `Object` that holds a String still counts.
		return isImmutable(type) || isImmutable(value);
	}

	/**
	 * 浅层克隆,只复制顶层对象,其字段或元素仍为原引用
	 * <li>null及不可变对象原样返回</li>
	 * <li>数组,集合,Map复制为同类新容器(无无参构造时为ArrayList,LinkedHashSet,LinkedHashMap)</li>
	 * <li>有public clone()的类使用clone(),其余通过无参构造创建并复制所有非静态字段</li>
	 * @param value 克隆对象
	 * @param type 对象类型
	 * @return 克隆对象
	 */
	@SuppressWarnings("unchecked")
	public static Object shallowClone(Object value, Type type) {
		// The immutability check also handles null, so `value.getClass()` below cannot throw.
		if (isImmutable(value))
			return value;
		Class<?> clazz = value.getClass();
		if (clazz.isArray()) {
			// `System.arraycopy` also works for primitive arrays, which element casts could not
			// handle. The elements themselves are shared.
			int length = Array.getLength(value);
			Object copy = Array.newInstance(clazz.getComponentType(), length);
			System.arraycopy(value, 0, copy, 0, length);
			return copy;
		}
		// The new container holds the same element references. A Set keeps its membership because
		// the elements are unchanged.
		if (value instanceof Collection) {
			Collection<Object> copy = newContainer(value);
			copy.addAll((Collection<Object>) value);
			return copy;
		}
		if (value instanceof Map) {
			Map<Object, Object> copy = newContainer(value);
			copy.putAll((Map<Object, Object>) value);
			return copy;
		}
		try {
			Method cloneMethod = clazz.getMethod("clone");
			// A public `clone()` declared on a non-public class, such as a private nested class,
			// fails `invoke` without access, so access is opened only in that case.
			if (!Modifier.isPublic(cloneMethod.getDeclaringClass().getModifiers()))
				cloneMethod.setAccessible(true);
			return cloneMethod.invoke(value);
		} catch (NoSuchMethodException e) {
			// 没有public clone(),下面逐个复制字段
		} catch (ReflectiveOperationException e) {
			// Other failures, including an exception thrown inside `clone()`, are wrapped
			// unchecked.
			throw new RuntimeException(e);
		}
		// JDK自身的类不能通过反射访问字段,保持原引用
		if (clazz.getClassLoader() == null)
			return value;
		try {
			Object copy = newInstance(clazz);
			// Walks up to, but not including, `Object`, so fields declared in superclasses are
			// copied too. Static fields are skipped because they belong to the class, not the
			// instance.
			for (Class<?> c = clazz; c != null && !Object.class.equals(c); c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (!Modifier.isStatic(field.getModifiers())) {
						field.setAccessible(true);
						field.set(copy, field.get(value));
					}
				}
			}
			return copy;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @param value 克隆对象
	 * @param type 克隆对象类型
	 * @param identityFilter 对象过滤函数
	 * @return 深度克隆对象
	 */
	public static <T> T deepClone(T value, Type type, IdentityFilter identityFilter) {
		// Wraps a reflective `Type` so the generic parameters inside it can be resolved during
		// recursion.
		return deepClone(value, TypeToken.of(type), identityFilter);
	}

	/**
	 * 深度克隆,元素,键值及字段按各自解析后的类型递归克隆
	 * <li>过滤函数判定为true的类型及不可变对象原样返回</li>
	 * <li>同一次克隆中多次遇到的对象只克隆一次,循环引用保持原有结构</li>
	 * <li>其余对象先浅层克隆,再通过{@link DeepCloneUtils#deepCloneFields}深度克隆其字段</li>
	 * @param value 克隆对象
	 * @param type 克隆对象类型
	 * @param identityFilter 对象过滤函数
	 * @return 深度克隆对象
	 */
	@SuppressWarnings("unchecked")
	public static <T> T deepClone(T value, TypeToken<?> type, IdentityFilter identityFilter) {
		// The filter sees the declared type while immutability looks at the runtime value. Either
		// one returns the original reference.
		if (identityFilter.identity(type) || isImmutable(value))
			return value;
		Map<Object, Object> clones = CLONES.get();
		// The call that finds no map owns it and removes it in `finally`, even on failure, so a
		// later clone on this thread starts with an empty map.
		boolean outermost = clones == null;
		if (outermost)
			CLONES.set(clones = new IdentityHashMap<>());
		try {
			// An identity map is used, so objects that are equal but distinct are cloned
			// separately, while the same object reached twice yields one copy.
			Object copy = clones.get(value);
			return (T) (copy != null ? copy : deepCopy(value, type, identityFilter, clones));
		} finally {
			if (outermost)
				CLONES.remove();
		}
	}

	@SuppressWarnings("unchecked")
	private static Object deepCopy(Object value, TypeToken<?> type, IdentityFilter identityFilter, Map<Object, Object> clones) {
		Class<?> clazz = value.getClass();
		if (clazz.isArray()) {
			// If the declared type is not an array, for example `Object`, the runtime component
			// class is used for resolution instead.
			TypeToken<?> componentType = type.isArray() ? type.getComponentType() : TypeToken.of(clazz.getComponentType());
			int length = Array.getLength(value);
			Object copy = Array.newInstance(clazz.getComponentType(), length);
			// Each copy is registered before its children are visited, so an element that points
			// back to this container resolves to the copy rather than recursing forever.
			clones.put(value, copy);
			for (int i = 0; i < length; i++) {
				Array.set(copy, i, deepClone(Array.get(value, i), componentType, identityFilter));
			}
			return copy;
		}
		if (value instanceof Collection) {
			// Resolves `Collection`'s `E` against the declared type. For example, `List<Item>`
			// gives `Item`, which the filter then sees for each element.
			TypeToken<?> elementType = type.resolveType(Collection.class.getTypeParameters()[0]);
			Collection<Object> copy = newContainer(value);
			clones.put(value, copy);
			for (Object element : (Collection<?>) value) {
				copy.add(deepClone(element, elementType, identityFilter));
			}
			return copy;
		}
		if (value instanceof Map) {
			TypeToken<?> keyType = type.resolveType(Map.class.getTypeParameters()[0]);
			TypeToken<?> valueType = type.resolveType(Map.class.getTypeParameters()[1]);
			Map<Object, Object> copy = newContainer(value);
			clones.put(value, copy);
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				// Keys are deep-cloned as well as values, each with its own resolved type.
				copy.put(deepClone(entry.getKey(), keyType, identityFilter), deepClone(entry.getValue(), valueType, identityFilter));
			}
			return copy;
		}
		// `shallowClone` produces a new instance whose fields still point at the originals.
		// `deepCloneFields` then replaces those fields in place. A `Date`, for example, is copied
		// by its public `clone()`, and its fields are not walked because it is a JDK class.
		Object copy = shallowClone(value, type.getType());
		clones.put(value, copy);
		// JDK自身的类不遍历字段
		if (clazz.getClassLoader() != null)
			DeepCloneUtils.deepCloneFields(copy, (Class<Object>) clazz, 2, identityFilter);
		return copy;
	}

	/**
	 * @param value 集合或Map
	 * @return 同类空容器,无可用无参构造时为ArrayList,LinkedHashSet或LinkedHashMap
	 */
	@SuppressWarnings("unchecked")
	private static <C> C newContainer(Object value) {
		// Any failure falls back to a general container. For example, a list from `Arrays.asList`,
		// which has no no-arg constructor, becomes an `ArrayList`.
		try {
			return (C) newInstance(value.getClass());
		} catch (ReflectiveOperationException | RuntimeException e) {
			if (value instanceof Map)
				return (C) new LinkedHashMap<>();
			return (C) (value instanceof Set ? new LinkedHashSet<>() : new ArrayList<>());
		}
	}

	/**
	 * The constructor is made accessible so that private or package-private no-arg constructors,
	 * such as those of private nested classes, can be used.
	 */
	private static Object newInstance(Class<?> clazz) throws ReflectiveOperationException {
		Constructor<?> constructor = clazz.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}
}
