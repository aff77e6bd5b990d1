/*
 * Tracks what each worker thread of a Jetty-style pool is doing. Each thread keeps a
 * ServerThreadInfo in a ThreadLocal between threadAcquired and threadReleased, and the same object
 * sits in a shared queue so getPoolInfo can list all live threads. Peak thread count, peak queue
 * size and JDBC thread counts are kept in atomics. A daemon timer runs this object as a TimerTask
 * once a minute and logs pool load at a level that rises with utilisation. start must be called to
 * begin those reports.
 */
package cz.talretro.net.server.monitor;

import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.PreferredAuthenticator;
import cz.talretro.net.server.cloud.CouchdbHolder;
import cz.talretro.net.server.http.pool.QueuedThreadPoolWithPublicSize;
import cz.talretro.net.server.monitor.data.ServerPoolCounters;
import cz.talretro.net.server.monitor.data.ServerPoolInfo;
import cz.talretro.net.server.monitor.data.ServerThreadInfo;

import java.util.ArrayList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extending TimerTask lets the timer call run() below directly; a TimerTask instance can be
 * scheduled only once, so start works a single time.
 */
public class ServerThreadPoolMonitorImpl extends TimerTask implements ServerThreadPoolMonitor {

	private static final Logger LOG = LoggerFactory.getLogger(ServerThreadPoolMonitorImpl.class);

	private static final long STATUS_REPORT_PERIOD = TimeUnit.MINUTES.toMillis(1);

	/**
	 * Shared across threads: written by createThreadInfo and destroyThreadInfo, read by
	 * getThreads.
	 */
	private final Queue<ServerThreadInfo> threads = new ConcurrentLinkedQueue<ServerThreadInfo>();
	private final ThreadLocal<ServerThreadInfo> threadInfo = new ThreadLocal<ServerThreadInfo>();
	/**
	 * Current JDBC-typed records; jdbcThreadsMax is its high-water mark.
	 */
	private final AtomicInteger jdbcThreads = new AtomicInteger(0);
	private final AtomicInteger jdbcThreadsMax = new AtomicInteger(0);
	/**
	 * High-water marks of pool size and queue size, sampled only when a thread is acquired.
	 */
	private final AtomicInteger jettyMax = new AtomicInteger(0);
	private final AtomicInteger jettyQueueMax = new AtomicInteger(0);

	private final QueuedThreadPoolWithPublicSize workerThreadPool;
	private final CouchdbHolder couchdbHolder;

	/**
	 * A daemon timer, so it never keeps the JVM alive on its own.
	 */
	private final Timer timer = new Timer(getClass().getSimpleName(), true);

	public ServerThreadPoolMonitorImpl(QueuedThreadPoolWithPublicSize workerThreadPool, CouchdbHolder couchdbHolder) {
		this.workerThreadPool = workerThreadPool;
		this.couchdbHolder = couchdbHolder;
	}

	public ServerThreadPoolMonitorImpl(QueuedThreadPoolWithPublicSize workerThreadPool) {
		this(workerThreadPool, null);
	}

	@PostConstruct
	public void start() {
		// First report after one minute, then every minute.
		timer.schedule(this, STATUS_REPORT_PERIOD, STATUS_REPORT_PERIOD);
	}

	@PreDestroy
	public void stop() {
		timer.cancel();
	}

	@Override
	public void threadAcquired(ServerThreadPoolMonitor.ThreadType type) {
		// A leftover record from an acquisition that was never released is removed first, so the
		// shared queue and JDBC count do not grow.
		if (threadInfo.get() != null) {
			destroyThreadInfo("threadAcquired");
		}
		createThreadInfo(type, "threadAcquired");
		// test for maximum threads
		if (workerThreadPool.getThreads() > jettyMax.get()) {
			jettyMax.set(workerThreadPool.getThreads());
		}
		// test for maximum queue size
		if (workerThreadPool.getQueueSize() > jettyQueueMax.get()) {
			jettyQueueMax.set(workerThreadPool.getQueueSize());
		}
	}

	@Override
	public void setRemoteAddress(String addr) {
		getThreadInfo().setRemoteAddr(addr);
	}

	@Override
	public void setUser(String user) {
		getThreadInfo().setUser(user);
	}

	@Override
	public void requestStarted(HttpServletRequest request) {
		String realIp = request.getHeader("X-Forwarded-For");
		if (realIp != null) {
			setRemoteAddress(request.getRemoteAddr() + ":" + request.getRemotePort() + " (" + realIp + ")");
		}
		String qs = request.getQueryString();
		requestStarted(request.getMethod() + " " + request.getRequestURL() + (qs != null ? "?" + qs : ""));
	}

	@Override
	public void requestStarted(String request) {
		// Clears the user, because the two-argument form always sets it, here to null.
		requestStarted(request, null);
	}

	@Override
	public void requestStarted(String request, String user) {
		ServerThreadInfo info = getThreadInfo();
		info.requestStarted(request);
		info.setUser(user);
	}

	@Override
	public void updateRequest(String request) {
		getThreadInfo().updateRequest(request);
	}

	@Override
	public void requestFinished() {
		// Unlike getThreadInfo, a missing record here is only logged, with no stack trace and no
		// placeholder.
		ServerThreadInfo info = threadInfo.get();
		if (info == null) {
			LOG.error("Thread info is null");
			return;
		}
		info.requestFinished();
	}

	@Override
	public void threadReleased() {
		destroyThreadInfo("threadReleased");
	}

	/**
	 * Returns the shared VOID placeholder when the thread has no record, so setters never throw;
	 * callers compare against VOID to detect that case.
	 */
	private ServerThreadInfo getThreadInfo() {
		ServerThreadInfo info = threadInfo.get();
		if (info == null) {
			LOG.error(String.format("Info for thread '%s' is missing", Thread.currentThread()), new IllegalStateException());
			// don't throw, return a placeholder
			return ServerThreadInfo.VOID;
		}
		return info;
	}

	@Override
	public ServerThreadInfo currentThreadInfo() {
		ServerThreadInfo info = threadInfo.get();
		// For an untracked thread, a temporary SERVER record is built and neither stored in the
		// ThreadLocal nor added to the queue, so it never appears in pool listings.
		if (info == null) {
			Thread t = Thread.currentThread();
			info = new ServerThreadInfo(t.getName(), ServerThreadPoolMonitor.ThreadType.SERVER);
			Authenticator authn = PreferredAuthenticator.get();
			if (authn != null) {
				info.setUser(authn.getUser());
			}
			StackTraceElement[] st = t.getStackTrace();
			String strace = "";
			// Copies at most STRACE_LENGTH frames starting at index STRACE_OFFSET, for example
			// frames 7 to 13 of a 30-frame stack, or only 7 to 9 of a 10-frame stack; a stack of 7
			// or fewer frames gives an empty string.
			for (int i = STRACE_OFFSET; i < Math.min(STRACE_OFFSET + STRACE_LENGTH, st.length); i++) {
				strace += st[i] + "\n";
			}
			info.updateRequest(strace.trim());

		}
		return info;
	}

	static final int STRACE_OFFSET = 7;
	static final int STRACE_LENGTH = 7;

	private ServerThreadInfo createThreadInfo(ServerThreadPoolMonitor.ThreadType type, String method) {
		ServerThreadInfo info = new ServerThreadInfo(Thread.currentThread().getName(), type);
		threadInfo.set(info);
		threads.add(info);
		if (type == ThreadType.JDBC) {
			// The peak rises only when the count before incrementing equals the peak: count 2 and
			// peak 2 give getAndIncrement 2, so the peak becomes 3.
			if (jdbcThreads.getAndIncrement() == jdbcThreadsMax.get()) {
				jdbcThreadsMax.incrementAndGet();
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Thread info for thread '%s' created in %s().", info.getThread(), method));
		}
		return info;
	}

	private void destroyThreadInfo(String method) {
		ServerThreadInfo info = threadInfo.get();
		if (info == null) {
			LOG.error("Thread info is null");
			return;
		}
		// Mirrors the increment in createThreadInfo so the live JDBC count stays balanced.
		if (info.getType() == ThreadType.JDBC) {
			jdbcThreads.decrementAndGet();
		}
		threads.remove(info);
		threadInfo.remove();
		LOG.debug("Info for thread '{}' destroyed in {}().", info.getThread(), method);
	}

	@Override
	public ServerPoolInfo getPoolInfo(boolean showThreads, boolean showAll) {

		// Combines live pool figures with the recorded peaks; the argument order must match the
		// ServerPoolCounters constructor.
		ServerPoolCounters counters = new ServerPoolCounters(workerThreadPool.getMinThreads(), workerThreadPool.getMaxThreads(), workerThreadPool.getThreads(), jettyMax.get(),
				workerThreadPool.getIdleThreads(), workerThreadPool.getQueueSize(), jettyQueueMax.get(), jdbcThreads.get(), jdbcThreadsMax.get());

		ServerPoolInfo spi = new ServerPoolInfo(counters, getThreads(showThreads, showAll));

		if (couchdbHolder != null) {
			spi.setCouchDbPoolCounters(couchdbHolder.getPoolCounters());
		}

		return spi;
	}

	protected ArrayList<ServerThreadInfo> getThreads(boolean showThreads, boolean showAll) {
		ArrayList<ServerThreadInfo> result = new ArrayList<ServerThreadInfo>();
		// Returns an empty list unless showThreads is set; without showAll, JDBC threads and
		// records in the TERMINATING state are left out.
		if (showThreads) {
			if (showAll) {
				result.addAll(threads);
			} else {
				for (ServerThreadInfo sti : threads) {
					if (sti.getType() != ServerThreadPoolMonitor.ThreadType.JDBC && sti.getState() != ServerThreadInfo.ThreadState.TERMINATING) {
						result.add(sti);
					}
				}
			}
		}
		return result;
	}

	@Override
	public void run() {
		// Busy threads are total minus idle. With max 200, more than 150 busy logs a warning, more
		// than 100 logs at info, and anything else logs at debug.
		int cur = workerThreadPool.getThreads() - workerThreadPool.getIdleThreads();
		int max = workerThreadPool.getMaxThreads();
		int qs = workerThreadPool.getQueueSize();
		BiConsumer<String, Object[]> logMethod;
		if (cur > max - (max >> 2)) {
			logMethod = LOG::warn;
		} else if (cur > (max >> 1)) {
			logMethod = LOG::info;
		} else {
			logMethod = LOG::debug;
		}
		// The method reference binds to the varargs logger method, so the array fills the four
		// placeholders.
		logMethod.accept("Server thread pool status: MaxThreads = {}, Threads = {}, IdleThreads = {} | QueueSize = {}", new Object[] { max, workerThreadPool.getThreads(),
				workerThreadPool.getIdleThreads(), qs });
	}

	@Override
	public Long getRequestDuration() {
		ServerThreadInfo ti = getThreadInfo();
		// A VOID result means the thread has no record, so null is returned instead of the
		// placeholder's duration.
		return ti != ServerThreadInfo.VOID ? ti.getDuration() : null;
	}

	@Override
	public String getRequestDurationAsString() {
		ServerThreadInfo ti = getThreadInfo();
		return ti != ServerThreadInfo.VOID ? ti.getDurationAsString() : null;
	}
}
