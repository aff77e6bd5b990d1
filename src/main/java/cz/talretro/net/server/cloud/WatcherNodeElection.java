/*
 * Schedule-and-shutdown lifecycle; VOID is an instance whose two methods do nothing.
 */
package cz.talretro.net.server.cloud;

public interface WatcherNodeElection {

	public static final WatcherNodeElection VOID = new WatcherNodeElection() {
		@Override
		public void shutdown() { }
		@Override
		public void schedule() { }
	};

	void schedule();

	void shutdown();

}
