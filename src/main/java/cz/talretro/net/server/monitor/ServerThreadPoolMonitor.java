/*
 * Callbacks that a worker thread makes about itself: acquired, then request started, updated and
 * finished, then released. There are also queries for a pool-wide snapshot and for the current
 * thread's record and request duration.
 */
package cz.talretro.net.server.monitor;

import cz.talretro.net.server.monitor.data.ServerPoolInfo;
import cz.talretro.net.server.monitor.data.ServerThreadInfo;

import javax.servlet.http.HttpServletRequest;

public interface ServerThreadPoolMonitor {

	/**
	 * Kinds of work a pooled thread can be doing, used to tag each thread's record.
	 */
	enum ThreadType {
		JETTY, JDBC, SERVER, ACCEPTOR, NOT_IDENTIFIED, SELECTOR
	}

	void threadAcquired(ThreadType type);

	void setRemoteAddress(String addr);

	void setUser(String user);

	void requestStarted(HttpServletRequest request);

	void requestStarted(String request);

	void requestStarted(String request, String user);

	void updateRequest(String request);

	void requestFinished();

	void threadReleased();

	ServerPoolInfo getPoolInfo(boolean showThreads, boolean showAll);

	ServerThreadInfo currentThreadInfo();

	Long getRequestDuration();

	String getRequestDurationAsString();

}
