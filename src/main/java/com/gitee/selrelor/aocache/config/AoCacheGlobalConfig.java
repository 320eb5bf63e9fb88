package com.gitee.selrelor.aocache.config;

/**
 * 全局配置,每个配置项从JVM系统属性 {@code aocache.<key>} 读取,未设置时返回默认值.
 * <p>例如 {@code -Daocache.profiler.logFolder=/some/dir}</p>
 */
public class AoCacheGlobalConfig {
	private static final String PREFIX = "aocache.";

	/**
	 * @param key 配置项名
	 * @param defaultValue 默认值
	 * @return 配置值,未设置时为默认值
	 */
	public static String getString(String key, String defaultValue) {
		return System.getProperty(PREFIX + key, defaultValue);
	}

	/**
	 * @param key 配置项名
	 * @param defaultValue 默认值
	 * @return 配置值,未设置时为默认值
	 */
	public static boolean getBoolean(String key, boolean defaultValue) {
		String value = System.getProperty(PREFIX + key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	/**
	 * @param key 配置项名
	 * @param defaultValue 默认值
	 * @return 配置值,未设置时为默认值
	 */
	public static long getLong(String key, long defaultValue) {
		String value = System.getProperty(PREFIX + key);
		return value == null ? defaultValue : Long.parseLong(value.trim());
	}
}
