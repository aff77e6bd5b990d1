/*
 * Controls a watcher node: run state, start, reset, timed or open pause, election, and a current
 * long value.
 */
package cz.talretro.net.server.events;

public interface WatcherNodeControl {

	boolean isRunning();
	
	void go();

	void reset(boolean start);
	
	void pause();

	void pause(int ms);
	
	void unpause();

	void electNew();
	
	long getCurrent();

	void setCurrent(Long val);

}
