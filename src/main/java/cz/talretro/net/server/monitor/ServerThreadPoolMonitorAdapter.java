/*
 * Wraps another ServerThreadPoolMonitor and forwards every call to it unchanged, returning its
 * results. A subclass can override selected callbacks and keep the rest delegated.
 */
package cz.talretro.net.server.monitor;

import cz.talretro.net.server.monitor.data.ServerPoolInfo;
import cz.talretro.net.server.monitor.data.ServerThreadInfo;

import javax.servlet.http.HttpServletRequest;

public class ServerThreadPoolMonitorAdapter implements ServerThreadPoolMonitor {

	/**
	 * Not checked for null, so a null adaptee fails with NullPointerException on the first
	 * forwarded call.
	 */
	private ServerThreadPoolMonitor adaptee;

	public ServerThreadPoolMonitorAdapter(ServerThreadPoolMonitor adaptee) {
		this.adaptee = adaptee;
	}

	@Override
	public void threadAcquired(ThreadType type) {
		adaptee.threadAcquired(type);
	}

	@Override
	public void setRemoteAddress(String addr) {
		adaptee.setRemoteAddress(addr);
	}

	@Override
	public void setUser(String user) {
		adaptee.setUser(user);
	}

	@Override
	public void requestStarted(HttpServletRequest request) {
		adaptee.requestStarted(request);
	}

	@Override
	public void requestStarted(String request) {
		adaptee.requestStarted(request);
	}

	@Override
	public void requestStarted(String request, String user) {
		adaptee.requestStarted(request, user);
	}

	@Override
	public void updateRequest(String request) {
		adaptee.updateRequest(request);
	}

	@Override
	public void requestFinished() {
		adaptee.requestFinished();
	}

	@Override
	public void threadReleased() {
		adaptee.threadReleased();
	}

	@Override
	public ServerPoolInfo getPoolInfo(boolean deep, boolean showSystem) {
		return adaptee.getPoolInfo(deep, showSystem);
	}

	@Override
	public ServerThreadInfo currentThreadInfo() {
		return adaptee.currentThreadInfo();
	}

	@Override
	public Long getRequestDuration() {
		return adaptee.getRequestDuration();
	}

	@Override
	public String getRequestDurationAsString() {
		return adaptee.getRequestDurationAsString();
	}

}
