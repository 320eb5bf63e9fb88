package com.gitee.selrelor.aocache;

/**
 * 控制台日志,每条消息以 {@code AOCACHE:} 开头输出到标准输出.
 */
public class AocacheLogger {
	public static final AocacheLogger DEFAULT = new AocacheLogger();

	/**
	 * 输出一行日志,格式中的每个 {@code {}} 依次替换为下一个参数
	 * @param format 消息格式
	 * @param args 参数
	 */
	public void log(String format, Object... args) {
		StringBuilder builder = new StringBuilder("AOCACHE:");
		int start = 0;
		for (Object arg : args) {
			int index = format.indexOf("{}", start);
			if (index < 0)
				break;
			builder.append(format, start, index).append(arg);
			start = index + 2;
		}
		System.out.println(builder.append(format.substring(start)));
	}
}
