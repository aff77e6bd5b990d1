/*
 * A Jetty ThreadPool and LifeCycle that wraps a QueuedThreadPool so every executed job reports to
 * a ServerThreadPoolMonitor. execute classifies the job and registers the thread before running
 * it, then releases it afterwards. All other methods delegate to the wrapped pool.
 */
package cz.talretro.net.server.monitor;

import cz.talretro.net.server.http.pool.QueuedThreadPoolWithPublicSize;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.io.ManagedSelector;
import org.eclipse.jetty.io.SocketChannelEndPoint;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadPoolMonitorProxy implements LifeCycle, ThreadPool {

	private static final Logger LOG = LoggerFactory.getLogger(ThreadPoolMonitorProxy.class);

	final ServerThreadPoolMonitor poolMonitor;

	private final QueuedThreadPool pool;

	public ThreadPoolMonitorProxy(QueuedThreadPoolWithPublicSize pool, ServerThreadPoolMonitor poolMonitor) {
		this.pool = pool;
		this.poolMonitor = poolMonitor;
	}

	@Override
	public void execute(Runnable job) {
		// The wrapper runs on the pool thread, so the monitor's ThreadLocal state belongs to the
		// thread that actually runs the job.
		pool.execute(() -> {
			try {
				ServerThreadPoolMonitor.ThreadType type;
				String request = null;
				String address, user = null;
				// Jobs that describe themselves supply the type, address, request and user; other
				// jobs are recognised by matching their class name or toString text.
				if (job instanceof ServerRunnable) {
					ServerRunnable serverJob = (ServerRunnable) job;
					type = serverJob.getThreadType();
					address = serverJob.getRemoteAddress();
					request = serverJob.getRequest();
					user = serverJob.getUser();
				} else if (StringUtils.contains(job.toString(), SocketChannelEndPoint.class.getSimpleName())) {
					// Takes the text between "r=/" and the next comma from the endpoint's
					// description, or null if those markers are absent.
					address = StringUtils.substringBetween(job.toString(), "r=/", ",");
					type = ServerThreadPoolMonitor.ThreadType.JETTY;
				} else if (job.getClass().getName().contains("AbstractConnector$Acceptor")) {
					address = "";
					type = ServerThreadPoolMonitor.ThreadType.ACCEPTOR;
				} else if (job.getClass().getName().contains(ManagedSelector.class.getSimpleName())) {
					// Falls back to the whole description when no "remote=/" part is found.
					address = StringUtils.substringBetween(job.toString(), "remote=/", "]");
					if (StringUtils.isBlank(address)) {
						address = job.toString();
					}
					type = ServerThreadPoolMonitor.ThreadType.SELECTOR;
				} else {
					address = job.toString();
					type = ServerThreadPoolMonitor.ThreadType.NOT_IDENTIFIED;
				}
				// Must come first, since setRemoteAddress and requestStarted write into the record
				// this call creates.
				poolMonitor.threadAcquired(type);
				poolMonitor.setRemoteAddress(address);

				// Only jobs that supplied a non-blank request start one; the others keep just a
				// type and address.
				if (StringUtils.isNotBlank(request)) {
					poolMonitor.requestStarted(request, user);
				}

				job.run();
			} finally {
				poolMonitor.threadReleased();
			}
		});
	}

	@Override
	public void join() throws InterruptedException {
		pool.join();
	}

	@Override
	public int getThreads() {
		return pool.getThreads();
	}

	@Override
	public int getIdleThreads() {
		return pool.getIdleThreads();
	}

	@Override
	public boolean isLowOnThreads() {
		return pool.isLowOnThreads();
	}

	@Override
	public void start() throws Exception {
		pool.start();
	}

	@Override
	public void stop() throws Exception {
		LOG.info("Stopping...");
		pool.stop();
	}

	@Override
	public boolean isRunning() {
		return pool.isRunning();
	}

	@Override
	public boolean isStarted() {
		return pool.isStarted();
	}

	@Override
	public boolean isStarting() {
		return pool.isStarting();
	}

	@Override
	public boolean isStopping() {
		return pool.isStopping();
	}

	@Override
	public boolean isStopped() {
		return pool.isStopped();
	}

	@Override
	public boolean isFailed() {
		return pool.isFailed();
	}

	@Override
	public void addLifeCycleListener(Listener listener) {
		pool.addLifeCycleListener(listener);
	}

	@Override
	public void removeLifeCycleListener(Listener listener) {
		pool.removeLifeCycleListener(listener);
	}

}
