/*
 * Jetty thread pool that also reports how many jobs are waiting in its queue.
 */
package cz.talretro.net.server.http.pool;

import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class QueuedThreadPoolWithPublicSize extends QueuedThreadPool {

	public int getQueueSize() {
		return getQueue().size();
	}
}
