package cz.talretro.net.server.monitor;

/**
 * Runnable with additional info (thread type, remote address, request, user)
 * for server worker threads.
 */
public interface ServerRunnable extends Runnable {

	String getRemoteAddress();

	ServerThreadPoolMonitor.ThreadType getThreadType();

	/**
	 * A null or blank request means the proxy does not call requestStarted for the job.
	 */
	default String getRequest() {
		return null;
	}

	default String getUser() {
		return null;
	}

}
