/*
 * Checks that `PerformanceProfiler` writes CSV records to the folder and prefix given by system
 * properties. Records must follow a single header, an over-long signature must not break following
 * records, and records added while logging is off must be dropped. The tests also cover cleaning
 * the file on the next flush, repeated on/off switching, rejection of bad settings, and reading
 * configuration through `AoCacheGlobalConfig`.
 */
package com.gitee.selrelor.aocache;

import com.gitee.selrelor.aocache.config.AoCacheGlobalConfig;
import com.google.common.base.Strings;
import org.aspectj.lang.JoinPoint;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** 日志目录,前缀及刷新间隔由Surefire以 aocache.profiler.* 系统属性给出 */
class PerformanceProfilerTest {
	/**
	 * Every file is expected to start with this line exactly once, even after several on/off
	 * cycles.
	 */
	private static final String HEADER = "JoinPoint,ArgsHash,Count,Cost,ComputeCost,Timestamp";

	private static Path logFile() {
		// One file per day: the prefix, then `-perf-`, the `yyyyMMdd` date and `-log.csv`, so the
		// tests read the same file the profiler writes today.
		return Paths.get(System.getProperty("aocache.profiler.logFolder"), System.getProperty("aocache.profiler.logPrefix")
				+ "-perf-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-log.csv");
	}

	/** 开启日志,写入一条记录后关闭(关闭时刷新) */
	private static void logOne(String id, long count) {
		PerformanceProfiler.setEnableLog(true);
		PerformanceProfiler.addRecord(Example.joinPoint(id), id.hashCode(), count, 30, 20, new Date());
		PerformanceProfiler.setEnableLog(false);
	}

	@Test
	void recordsReachTheCsvInTheConfiguredFolderUnderOneHeader() throws Exception {
		// Cleaning makes the next flush restart the file, so only this test's records follow the
		// header.
		PerformanceProfiler.setCleanLogFile(true);
		logOne("a", 1);
		// 签名长于1024字节写缓冲的记录也整行写入,其后的记录照常写入
		String longSignature = Strings.repeat("x", 2000);
		PerformanceProfiler.setEnableLog(true);
		// Every method of this proxy, `toString` included, returns the 2000-character string,
		// which is expected as the quoted first column.
		PerformanceProfiler.addRecord((JoinPoint) Proxy.newProxyInstance(JoinPoint.class.getClassLoader(),
				new Class<?>[] {JoinPoint.class}, (proxy, method, args) -> longSignature), 0, 3, 30, 20, new Date());
		PerformanceProfiler.setEnableLog(false);
		logOne("b", 2);
		List<String> lines = Files.readAllLines(logFile());
		// One header plus three records. Any repeated header or split line would change the count.
		assertEquals(4, lines.size(), lines.toString());
		assertEquals(HEADER, lines.get(0));
		// The join point's text is quoted in the first column, followed by the args hash, count,
		// cost and compute cost.
		assertTrue(lines.get(1).startsWith("\"execution(public static com.gitee.selrelor.aocache.Example.Order "
				+ "com.gitee.selrelor.aocache.Example.findOrder(java.lang.String))\"," + "a".hashCode() + ",1,30,20,"), lines.get(1));
		assertTrue(lines.get(2).startsWith("\"" + longSignature + "\",0,3,30,20,"), lines.get(2));
		assertTrue(lines.get(3).contains("," + "b".hashCode() + ",2,30,20,"), lines.get(3));
	}

	@Test
	void droppedWhileOffAndCleanedOnNextFlush() throws Exception {
		logOne("old", 1);
		// Logging is off at this point, so this record must not appear.
		PerformanceProfiler.addRecord(Example.joinPoint("off"), 7, 1, 1, 1, new Date());
		PerformanceProfiler.setCleanLogFile(true);
		logOne("new", 2);
		List<String> lines = Files.readAllLines(logFile());
		// Cleaning discards the earlier `old` record as well, leaving only the header and `new`.
		assertEquals(2, lines.size(), lines.toString());
		assertEquals(HEADER, lines.get(0));
		assertTrue(lines.get(1).contains("," + "new".hashCode() + ",2,"), lines.get(1));
	}

	/** 关闭时等待日志线程结束,该线程刷新时不得等待关闭方持有的锁 */
	@Test
	void turningTheLogOnAndOffNeverHangs() {
		// Many quick toggles make it likely that a flush overlaps a shutdown.
		for (int i = 0; i < 50; i++) {
			PerformanceProfiler.setEnableLog(true);
			PerformanceProfiler.setEnableLog(false);
		}
	}

	@Test
	void badSettingsAreRefused() {
		assertThrows(IllegalArgumentException.class, () -> PerformanceProfiler.setFlushInterval(0));
		// A zero flush interval and an empty folder are rejected rather than stored.
		assertThrows(IllegalArgumentException.class, () -> PerformanceProfiler.setLogFolder(""));
	}

	@Test
	void settingsComeFromSystemPropertiesOrDefaults() {
		assertEquals(System.getProperty("aocache.profiler.logFolder"), PerformanceProfiler.logFolder);
		// The build sets `profiler.flushInterval` to 100, so the default of 5 is ignored. An unset
		// key returns its default.
		assertEquals(100L, AoCacheGlobalConfig.getLong("profiler.flushInterval", 5));
		assertEquals(5L, AoCacheGlobalConfig.getLong("profiler.unset", 5));
		assertTrue(AoCacheGlobalConfig.getBoolean("profiler.unset", true));
	}
}
