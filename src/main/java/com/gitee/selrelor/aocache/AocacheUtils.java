package com.gitee.selrelor.aocache;

import com.google.common.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 通用工具类
 */
public class AocacheUtils {

	/**
	 * 在inputType的上下文中解析类型,类型变量解析为inputType给出的实际类型参数
	 * @param inputType 上下文类型
	 * @param type 待解析类型
	 * @return 解析后的类型
	 */
	public static TypeToken<?> resolveTypeToken(Class<?> inputType, Type type) {
		return TypeToken.of(inputType).resolveType(type);
	}
}
