package com.gitee.selrelor.aocache;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.reflect.TypeToken;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

/**
 * 克隆工具类,基于反射逐个字段克隆对象,提供浅层克隆与深度克隆功能.
 * <li>静态字段与final字段不处理</li>
 * <li>深度克隆时可以通过过滤函数过滤不需要克隆的类型</li>
 */
public class DeepCloneUtils {

	/**
	 * 对指定字段进行克隆(不含静态字段及final字段),只克隆顶层克隆,而不继续递归克隆
	 * <li>对于non-volatile字段,克隆后赋给字段本身</li>
	 * <li>对于volatile字段,根据参数选择处理方式</li>
	 * <li>对于递归引用情况,浅层克隆无法去破循环引用</li>
	 * @param input 克隆对象
	 * @param fieldName 顶层字段名
	 * @param ifVolatile volatile字段操作选择
	 *            <li>0-完全忽略</li>
	 *            <li>1-克隆后为null</li>
	 *            <li>2-克隆后为新对象</li>
	 */
	public static void cloneField(Object input, String fieldName, int ifVolatile) {
		if (input == null)
			return;
		try {
			// Only fields declared by the runtime class itself are found here, not inherited ones.
			// A missing name ends up as a RuntimeException.
			Field field = input.getClass().getDeclaredField(Preconditions.checkNotNull(fieldName, "fieldName is null"));
			cloneField(input, field, ifVolatile);
		} catch (NoSuchFieldException | SecurityException e) {
			// Unchecked causes such as SecurityException are rethrown unchanged. Only checked ones
			// are wrapped.
			Throwables.throwIfUnchecked(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * 对指定字段进行克隆(不含静态字段及final字段),只克隆顶层克隆,而不继续递归克隆
	 * <li>对于non-volatile字段,克隆后赋给字段本身</li>
	 * <li>对于volatile字段,根据参数选择处理方式</li>
	 * <li>对于递归引用情况,浅层克隆无法去破循环引用</li>
	 * @param input 克隆对象
	 * @param field 顶层字段
	 * @param ifVolatile volatile字段操作选择
	 *            <li>0-完全忽略</li>
	 *            <li>1-克隆后为null</li>
	 *            <li>2-克隆后为新对象</li>
	 */
	public static void cloneField(Object input, Field field, int ifVolatile) {
		if (input == null)// 只考虑堆中对象
			return;
		try {
			// 忽略合成成员
			if (field.isSynthetic())
				return;
			int mod = field.getModifiers();
			// Static fields are shared by every instance, and final fields cannot be reassigned
			// through Field.set, so both are left alone.
			if ((mod & (Modifier.STATIC | Modifier.FINAL)) != 0) // 忽略静态成员及final成员
				return;
			if (!Modifier.isPublic(mod)) { //设置私有字段访问权限
				field.setAccessible(true);
			}
			final Class<?> fieldClass = field.getType();
			// 基本类型或者不可变类,均不当作成员
			if (!fieldClass.isPrimitive() && !DataProtections.isImmutable(fieldClass)) {
				if (!Modifier.isVolatile(mod)) { // 规则1：对于普通成员,克隆后重新分配
					// The field is overwritten in place. The input object itself is mutated rather
					// than copied.
					field.set(input, DataProtections.shallowClone(field.get(input), fieldClass));
				} else { // 规则2：对于volatile成员, 选择不同处理
					// Any ifVolatile value other than 1 or 2 leaves the volatile field untouched.
					switch (ifVolatile) {
						case 1:// 对于volatile成员, 丢弃处理
							field.set(input, null);
							break;
						case 2: // 对于volatile成员, 克隆后处理
							field.set(input, DataProtections.shallowClone(field.get(input), fieldClass));
							break;
						default: // 不做处理
					}
				}
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {
			Throwables.throwIfUnchecked(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * 使用反射对指定字段进行克隆(不含静态字段及final字段)
	 * <li>对于non-volatile字段,克隆后赋给字段本身</li>
	 * <li>对于volatile字段,根据参数选择处理方式</li>
	 * @param input 克隆对象
	 * @param inputType 用于解析字段泛型类型的类型,为null时使用input的实际类型
	 * @param fieldName 字段名
	 * @param ifVolatile volatile字段操作选择
	 *            <li>0-完全忽略</li>
	 *            <li>1-克隆后为null</li>
	 *            <li>2-克隆后为新对象</li>
	 * @param identityFilter 对象过滤函数
	 */
	public static void deepCloneField(Object input, Class<?> inputType, String fieldName, int ifVolatile, DataProtections.IdentityFilter identityFilter) {
		if (input == null)
			return;
		try {
			Field field = input.getClass().getDeclaredField(Preconditions.checkNotNull(fieldName, "fieldName is null"));
			deepCloneField(input, inputType, field, ifVolatile, identityFilter);
		} catch (NoSuchFieldException | SecurityException e) {
			Throwables.throwIfUnchecked(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * 使用反射对指定字段进行克隆(不含静态字段及final字段)
	 * <li>对于non-volatile字段,克隆后赋给字段本身</li>
	 * <li>对于volatile字段,根据参数选择处理方式</li>
	 * @param input 克隆对象
	 * @param inputType 用于解析字段泛型类型的类型,为null时使用input的实际类型
	 * @param field 任意层次类字段
	 * @param ifVolatile volatile字段操作选择
	 *            <li>0-完全忽略</li>
	 *            <li>1-克隆后为null</li>
	 *            <li>2-克隆后为新对象</li>
	 * @param identityFilter 对象过滤函数
	 */
	public static void deepCloneField(Object input, Class<?> inputType, Field field, int ifVolatile, DataProtections.IdentityFilter identityFilter) {
		if (input == null)
			return;
		if (inputType == null)
			inputType = input.getClass();
		try {
			// 忽略合成成员
			if (field.isSynthetic())
				return;
			int mod = field.getModifiers();
			if ((mod & (Modifier.STATIC | Modifier.FINAL)) != 0) // 忽略静态成员及final成员
				return;
			if (!Modifier.isPublic(mod)) { //设置私有字段访问权限
				field.setAccessible(true);
			}
			// The generic type is resolved against inputType, so a type variable in the field's
			// declared type can take the concrete argument of that class.
			@SuppressWarnings("unchecked")
			TypeToken<Object> fieldTypeToken = (TypeToken<Object>) AocacheUtils.resolveTypeToken(inputType, field.getGenericType());
			// 过滤函数判定为无需克隆的类型,不做处理
			if (!identityFilter.identity(fieldTypeToken)) {
				if (!Modifier.isVolatile(mod)) { // 规则1：对于普通成员,克隆后重新分配
					field.set(input, DataProtections.deepClone(field.get(input), fieldTypeToken, identityFilter));
				} else { // 规则2：对于volatile成员, 选择不同处理
					switch (ifVolatile) {
						case 1:// 对于volatile成员, 丢弃处理
							field.set(input, null);
							break;
						case 2: // 对于volatile成员, 克隆后处理
							field.set(input, DataProtections.deepClone(field.get(input), fieldTypeToken, identityFilter));
							break;
						default: // 不做处理
					}
				}
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {
			Throwables.throwIfUnchecked(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * 不继续递归克隆,所有字段都重新赋值给自身
	 * @param input 克隆对象
	 * @param inputType 克隆对象类型
	 * @param ifVolatile
	 *            对于volatile字段谨慎处理
	 *            <li>0-完全忽略</li>
	 *            <li>1-克隆后为null</li>
	 *            <li>2-克隆后为新对象</li>
	 * @return 字段克隆后的input对象
	 */
	public static <T> T cloneFields(T input, Class<T> inputType, int ifVolatile) {
		// 原对象null,克隆也null
		if (input == null)
			return null;
		// Immutable inputs are returned as they are, with no field touched.
		if (DataProtections.isImmutable(input))
			return input;
		// 此处基于实际对象进行递归
		Class<?> clazz = input.getClass();
		// Walks from the runtime class up to, but not including, Object, so inherited fields are
		// cloned too.
		while (clazz != null && !Object.class.equals(clazz)) {
			for (Field field : clazz.getDeclaredFields()) {
				cloneField(input, field, ifVolatile);
			}
			clazz = clazz.getSuperclass();
		}
		return input;
	}

	public static <T> T cloneFields(T input) {
		// The default of 2 also clones volatile fields instead of skipping or clearing them.
		return input == null ? null : cloneFields(input, (Class<T>) input.getClass(), 2);
	}

	/**
	 * 递归克隆(继承关系不丢弃),所有字段都重新赋值给自身.
	 * @param input 克隆对象
	 * @param inputType 克隆对象类型
	 * @param  ifVolatile 对于volatile字段谨慎处理
	 * <li>0-完全忽略</li>
	 * <li>1-克隆后为null</li>
	 * <li>2-克隆后为新对象</li>
	 * @param identityFilter 对象过滤函数
	 * @return 克隆后对象
	 */
	public static <T> T deepCloneFields(T input, Class<T> inputType, final int ifVolatile, DataProtections.IdentityFilter identityFilter) {
		// 原对象null,克隆也null
		if (input == null)
			return null;
		// Unlike deepCloneField, a null inputType is rejected here.
		if (DataProtections.isImmutable(input, Preconditions.checkNotNull(inputType, "inputType is null")))
			return input;
		// 此处基于实际对象进行递归
		Class<?> clazz = input.getClass();
		while (clazz != null && !Object.class.equals(clazz)) {
			for (Field field : clazz.getDeclaredFields()) {
				// Every level passes inputType, so generic field types are resolved against the
				// type handed in.
				deepCloneField(input, inputType, field, ifVolatile, identityFilter);
			}
			clazz = clazz.getSuperclass();
		}
		return input;
	}

	/**
	 * @param input 克隆对象
	 * @param inputType 克隆对象类型
	 * @param identityFilter 对象过滤函数
	 * @return 深度克隆对象.
	 */
	public static <T> T deepClone(T input, Class<T> inputType, DataProtections.IdentityFilter identityFilter) {
		return DataProtections.deepClone(input, inputType, identityFilter);
	}

	/**
	 * @param input 克隆对象
	 * @param inputType 克隆对象类型(必须比对象精准)
	 * @param identityFilter 对象过滤函数
	 * @return 深度克隆对象.
	 */
	public static <T> T deepClone(T input, Type inputType, DataProtections.IdentityFilter identityFilter) {
		return DataProtections.deepClone(input, inputType, identityFilter);
	}

}
