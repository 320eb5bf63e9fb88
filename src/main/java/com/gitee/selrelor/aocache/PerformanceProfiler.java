/*
 * Collects timing records for intercepted calls in a concurrent queue and appends them as CSV
 * lines to a log file, one file per day, under a configurable folder. addRecord queues a record
 * only while enableLog is true. setEnableLog starts a daemon thread that calls flushAndClose and
 * then sleeps flushInterval milliseconds, until running is cleared. That thread registers a
 * shutdown hook once, which clears running and does a final flush. Each flush opens the file,
 * takes a non-blocking file lock, writes a header if the file is empty, and drains the queue,
 * retrying up to five times while the lock is unavailable.
 */
package com.gitee.selrelor.aocache;

import org.aspectj.lang.JoinPoint;
import com.gitee.selrelor.aocache.config.AoCacheGlobalConfig;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * CSV日志记录类，支持异步写入和多进程安全的文件IO操作
 * <p>以静态方法实现CSV格式的日志记录，使用独立线程进行日志写入操作。</p>
 * <p>日志格式：JoinPoint,ArgsHash,Count,Cost,ComputeCost,Timestamp</p>
 * <p>线程安全：使用FileLock确保多进程安全写入</p>
 * <p>延迟写入：日志写入在独立线程中异步执行</p>
 */
public class PerformanceProfiler implements Runnable {
	/**
	 * Sleep between flushes in milliseconds; the static initializer falls back to this when the
	 * configured value is zero or negative.
	 */
	private static final long DEFAULT_FLUSH_INTERVAL = 10_000L;
	private static final String DEFAULT_LOG_PREFIX = "aocache";
	private static final AocacheLogger consoleLogger = AocacheLogger.DEFAULT;

	// 控制参数
	static volatile boolean enableLog = false;
	/**
	 * The next flush deletes the day's file before writing and then resets this flag, so one
	 * setting causes one deletion.
	 */
	static volatile boolean cleanLogFile = false;

	static volatile String logFolder;
	private volatile static long flushInterval;
	private static String logPrefix;

	// 日志记录队列
	private final static ConcurrentLinkedQueue<AroundRecord> queue = new ConcurrentLinkedQueue<>();
	// 运行状态标志
	private final static AtomicBoolean running = new AtomicBoolean(true);
	// 日期格式化器 (ISO8601)
	private final static SimpleDateFormat ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	/**
	 * Null before the first start and after stopLoggingThread, which lets setEnableLog(true) tell
	 * that it must create a thread.
	 */
	private static volatile Thread loggerThread;
	private final static AtomicBoolean shutdownHookAdded = new AtomicBoolean(false);

	static void addShutdownHookIfNot() {
		// compareAndSet registers the hook only once, even when the logger thread is restarted
		// several times.
		if (shutdownHookAdded.compareAndSet(false, true)) {
			Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
				@Override
				public void run() {
					System.out.println("AOCACHE:csvLogger shutdown hook");
					PerformanceProfiler.stopAndFlush();
				}
			}));
		}
	}

	private static void stopAndFlush() {
		// Clearing running first lets the logger loop stop after its current pass; the flush then
		// writes whatever is still queued.
		running.set(false);
		synchronized (queue) {
			flushAndClose();
		}
	}

	private static void startLoggingThread() {
		// running may still be false from an earlier stop, and run's loop would then end at once.
		setRunning(true);
		loggerThread = new Thread(new PerformanceProfiler(), "aocache-csvLogger");
		loggerThread.setDaemon(true);
		loggerThread.start();
	}

	private static void stopLoggingThread() {
		setRunning(false);
		try {
			if (loggerThread != null) {
				// The thread checks running only after its sleep, so this join can wait up to
				// flushInterval milliseconds.
				loggerThread.join();        // 安全等待线程结束
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			consoleLogger.log("Interrupted while waiting for loggerThread to finish: {}", e.getMessage());
		}
		// 清理所有资源
		stopAndFlush();
		loggerThread = null;
	}

	public static synchronized void setEnableLog(boolean flag) {
		// Calls that repeat the current value do nothing, for example setEnableLog(true) while
		// logging is already on.
		if (flag != enableLog) {
			enableLog = flag;
			if (flag) {
				// A thread that has ended, for example after the shutdown hook cleared running, is
				// replaced by a new one.
				if (loggerThread == null || !loggerThread.isAlive()) {
					startLoggingThread();
				}
			} else if (loggerThread != null && loggerThread.isAlive()) {
				stopLoggingThread();
			}
		}
	}

	public static synchronized void setLogFolder(String path) {
		if (path != null && !path.isEmpty()) {
			logFolder = path;
		} else {
			throw new IllegalArgumentException("logPath cannot be null or empty");
		}
	}

	public static synchronized void setFlushInterval(long interval) {
		// Only positive intervals are accepted; 0 also throws.
		if (interval <= 0)
			throw new IllegalArgumentException("Interval must be non-negative");
		PerformanceProfiler.flushInterval = interval;
	}

	public static void setCleanLogFile(boolean cleanLogFile) {
		PerformanceProfiler.cleanLogFile = cleanLogFile;
	}

	/**
	 * 记录AOP调用信息
	 * @param joinPoint 切入点
	 * @param argsHash 方法参数哈希值
	 * @param count 方法调用次数
	 * @param cost 总耗时
	 * @param computeCost 计算耗时
	 * @param timestamp 时间戳
	 */
	static void addRecord(JoinPoint joinPoint, int argsHash, long count, long cost, long computeCost, Date timestamp) {
		if (enableLog) {
			// The queue is unbounded, and records wait in it until the next flush drains them.
			queue.offer(new AroundRecord(joinPoint.toLongString(), argsHash, count, cost, computeCost, timestamp));
		}
	}

	/**
	 * 生成日志文件名
	 * @return 日志文件名
	 */
	private static String logFileName() {
		// Formats today's date as yyyyMMdd, so with the default prefix each calendar day writes to
		// its own aocache-perf-<date>-log.csv.
		return String.format(logPrefix + "-perf-%s-log.csv",
				new SimpleDateFormat("yyyyMMdd").format(new Date()));
	}

	/**
	 * Callers hold the queue's monitor, so the logger thread and the shutdown hook never flush at
	 * once within one JVM. Not the class's monitor: setEnableLog holds that while it waits for the
	 * logger thread to end. The file lock covers other processes.
	 */
	private static void flushAndClose() {
		// The name is computed at flush time, so records go to the file for the day of the flush,
		// not the day they were recorded.
		Path logPath = Paths.get(logFolder, logFileName());
		int maxRetries = 5;         // 最大重试次数
		int attempt = 0;            // 当前重试次数

		// 删除日志文件
		if (cleanLogFile) {
			try {
				Files.deleteIfExists(logPath);
				consoleLogger.log("Deleted log file: {}", logPath);
			} catch (IOException e) {
				consoleLogger.log("WARNING:Failed to delete log file: {}", e.getMessage());
			}
			cleanLogFile = false;
		}

		// 尝试打开日志文件
		while (attempt++ < maxRetries) {
			FileChannel channel = null;
			FileLock lock = null;
			try {
				// 尝试创建文件（不存在时新建）
				Files.createDirectories(logPath.getParent());
				// CREATE_NEW throws FileAlreadyExistsException when the file exists, which sends
				// control to the plain append open below.
				channel = FileChannel.open(logPath, StandardOpenOption.WRITE, StandardOpenOption.APPEND, StandardOpenOption.CREATE_NEW);
			} catch (FileAlreadyExistsException e) {
				// 文件已存在，尝试追加
				try {
					channel = FileChannel.open(logPath, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
				} catch (IOException ex) {
					consoleLogger.log("ERROR:Failed to open log file: {}", ex.getMessage());
					return;
				}
			} catch (IOException e) {
				consoleLogger.log("ERROR:Failed to create log file: {}", e.getMessage());
				// Open and create failures end this flush without retrying, and the queued records
				// wait for the next flush.
				return;
			}

			try {
				// 处理已成功打开的文件
				lock = channel.tryLock();        // 尝试获取文件锁（非阻塞模式）
				if (lock != null) {
					// 写入CSV表头（仅当文件为空时）
					if (channel.size() == 0) {
						channel.write(StandardCharsets.UTF_8.encode(
								"JoinPoint,ArgsHash,Count,Cost,ComputeCost,Timestamp\n"));
					}

					// 写入队列中的所有记录
					ByteBuffer buffer = ByteBuffer.allocate(1024);
					// Polls until the queue is empty, so records added during the write are also
					// written in this pass.
					for (AroundRecord record; (record = queue.poll()) != null;) {
						String line = record.formatRecordLine();
						byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
						// A line longer than the buffer gets a buffer of its own size.
						if (bytes.length > buffer.capacity()) {
							buffer = ByteBuffer.allocate(bytes.length);
						}
						buffer.clear();
						buffer.put(bytes);
						buffer.flip();
						while (buffer.hasRemaining()) {
							channel.write(buffer);
						}
					}
					// Leaves the retry loop after a successful write; finally still closes the
					// lock and the channel first.
					break;
				}
			} catch (OverlappingFileLockException | IOException e) {
				// Records polled before the failure are not put back into the queue.
				consoleLogger.log("WARNING:File lock attempt {} failed: {}", attempt, e.getMessage());
				// 锁获取失败，进入重试机制
			} finally {
				try {
					if (lock != null) lock.close();
					if (channel != null) channel.close();
				} catch (IOException e) {
					consoleLogger.log("ERROR:Failed to close resources: {}", e.getMessage());
				}
			}

			// 重试间隔（随重试次数线性递增）
			try {
				// Waits 100, 200, 300, 400 and then 500 ms after attempts 1 to 5.
				Thread.sleep(100 * attempt);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static void setRunning(boolean running) {
		PerformanceProfiler.running.set(running);
	}

	@Override
	public void run() {
		addShutdownHookIfNot();
		while (running.get()) {
			try {
				synchronized (queue) {
					flushAndClose();
				}
				// An interrupt only cuts the sleep short; the loop then checks running again.
				Thread.sleep(flushInterval);
			} catch (InterruptedException e) {

			}
		}

		consoleLogger.log("{} thread end", Thread.currentThread().getName());
	}

	// 日志记录条目类
	private static class AroundRecord {
		/**
		 * Holds JoinPoint.toLongString(), which formatRecordLine wraps in double quotes in the CSV
		 * line.
		 */
		final String joinPoint;
		final int argsHash;
		final long count;
		final long cost;
		final long computeCost;
		final Date timestamp;

		private AroundRecord(String joinPoint, int argsHash, long count, long cost, long computeCost, Date timestamp) {
			this.joinPoint = joinPoint;
			this.argsHash = argsHash;
			this.count = count;
			this.cost = cost;
			this.computeCost = computeCost;
			this.timestamp = timestamp;
		}

		/**
		 * 格式化记录行
		 * @return 格式化的CSV行
		 */
		private String formatRecordLine() {
			// The shared SimpleDateFormat is not thread-safe. This is only reached from the
			// flushAndClose under the queue's monitor, so keep it that way.
			return String.format("\"%s\",%d,%d,%d,%s,%s\n",
					joinPoint,
					argsHash,
					count,
					cost,
					computeCost,
					ISO8601.format(timestamp));
		}
	}

	static {
		setEnableLog(AoCacheGlobalConfig.getBoolean("profiler.enableLog", false));
		cleanLogFile = AoCacheGlobalConfig.getBoolean("profiler.cleanLogFile", false);
		// Defaults to .aocache/profiler under the user.home directory.
		logFolder = AoCacheGlobalConfig.getString("profiler.logFolder", Paths.get(System.getProperty("user.home"), ".aocache", "profiler").toString());
		flushInterval = AoCacheGlobalConfig.getLong("profiler.flushInterval", DEFAULT_FLUSH_INTERVAL);
		// A configured value of zero or less is replaced by the default here, while
		// setFlushInterval throws for the same value.
		if (flushInterval <= 0) {
			flushInterval = DEFAULT_FLUSH_INTERVAL;
		}
		logPrefix = AoCacheGlobalConfig.getString("profiler.logPrefix", DEFAULT_LOG_PREFIX);
	}
}
