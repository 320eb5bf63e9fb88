/*
 * Demonstrates deep cloning of a small `Order`, then writes three profiler records and prints the
 * CSV files found in the log folder. Join points are built with the AspectJ `Factory`, so records
 * carry the same signature text as woven code. The log is switched on before the records and off
 * afterwards, and only then are the files read.
 */
package com.gitee.selrelor.aocache;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.lang.reflect.Modifier;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 示例:深度克隆一个小对象图,并将几条调用记录写入性能日志CSV文件.
 * <p>与包内缓存代码一样调用 {@code PerformanceProfiler.addRecord},配置来自 {@code aocache.profiler.*} 系统属性.</p>
 */
public class Example {

	/** 示例对象 */
	static class Order {
		String id;
		List<String> items = new ArrayList<>();
		Date created = new Date();
		int[] counts = {1, 2};

		@Override
		public String toString() {
			return id + items + created.getTime() + Arrays.toString(counts);
		}
	}

	/**
	 * 与织入代码一样,用AspectJ运行时创建 {@code public static Order findOrder(String id)} 的执行连接点
	 * @param id 调用参数
	 * @return 连接点
	 */
	static JoinPoint joinPoint(String id) {
		// Builds a static join point for an execution of `findOrder`. No instance is involved, so
		// `this` and `target` are null below, and the arguments array holds only `id`.
		Factory factory = new Factory("Example.java", Example.class);
		JoinPoint.StaticPart staticPart = factory.makeSJP(JoinPoint.METHOD_EXECUTION,
				factory.makeMethodSig(Modifier.PUBLIC | Modifier.STATIC, "findOrder", Example.class,
						new Class[] {String.class}, new String[] {"id"}, new Class[0], Order.class), 40);
		return Factory.makeJP(staticPart, null, null, new Object[] {id});
	}

	public static void main(String[] args) throws Exception {
		Order order = new Order();
		order.id = "A-1";
		order.items.add("apple");
		// A filter that always returns false clones everything reachable, including the list, the
		// `Date` and the `int` array.
		Order copy = DeepCloneUtils.deepClone(order, Order.class, type -> false);
		System.out.println("original: " + order + ", copy: " + copy);
		// `Order` has no `equals`, so content is compared through `toString`, while `!=` checks
		// that each part is a new object.
		System.out.println("equal in content: " + order.toString().equals(copy.toString()) + ", new objects: "
				+ (copy != order && copy.items != order.items && copy.created != order.created && copy.counts != order.counts));

		PerformanceProfiler.setEnableLog(true);
		for (int i = 1; i <= 3; i++) {
			JoinPoint joinPoint = joinPoint("A-" + i);
			// Arguments map to the CSV columns `ArgsHash`, `Count`, `Cost`, `ComputeCost` and
			// `Timestamp`. For example, `i=2` writes count 2, cost 200 and compute cost 160.
			PerformanceProfiler.addRecord(joinPoint, Arrays.hashCode(joinPoint.getArgs()), i, 100L * i, 80L * i, new Date());
		}
		PerformanceProfiler.setEnableLog(false);
		// Matches the daily file names `<prefix>-perf-<yyyyMMdd>-log.csv`, whatever the prefix.
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(PerformanceProfiler.logFolder), "*-perf-*-log.csv")) {
			for (Path file : files) {
				System.out.println(file);
				Files.readAllLines(file).forEach(System.out::println);
			}
		}
	}
}
