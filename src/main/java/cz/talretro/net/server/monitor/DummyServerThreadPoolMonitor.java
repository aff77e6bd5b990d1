/*
 * A no-op ServerThreadPoolMonitor that records nothing, for setups where thread tracking is not
 * wanted. Every lifecycle callback returns at once, and every query returns null or a placeholder.
 */
package cz.talretro.net.server.monitor;

import cz.talretro.net.server.monitor.data.ServerPoolCounters;
import cz.talretro.net.server.monitor.data.ServerPoolInfo;
import cz.talretro.net.server.monitor.data.ServerThreadInfo;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

public class DummyServerThreadPoolMonitor implements ServerThreadPoolMonitor {

	@Override
	public void threadAcquired(ServerThreadPoolMonitor.ThreadType type) {}

	@Override
	public void setRemoteAddress(String addr) {}

	@Override
	public void setUser(String user) {}

	@Override
	public void requestStarted(HttpServletRequest request) {}

	@Override
	public void requestStarted(String request) {}

	@Override
	public void requestStarted(String request, String user) {}

	@Override
	public void updateRequest(String request) {}

	@Override
	public void requestFinished() {}

	@Override
	public void threadReleased() {}
	
	@Override
	public ServerThreadInfo currentThreadInfo() {
		// There is no per-thread record, so callers must handle null here and in both duration
		// methods.
		return null;
	}
	
	@Override
	public ServerPoolInfo getPoolInfo(boolean showThreads, boolean showAll) {
		// All nine counters are -1 and the thread list is empty, so a report shows "not measured"
		// rather than real zeros.
		return new ServerPoolInfo(new ServerPoolCounters(-1, -1, -1, -1, -1, -1, -1, -1, -1), Collections.<ServerThreadInfo>emptyList());
	}
	
	@Override
	public Long getRequestDuration() {
		return null;
	}
	
	@Override
	public String getRequestDurationAsString() {
		return null;
	}

}
