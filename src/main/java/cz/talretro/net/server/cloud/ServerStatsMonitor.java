/*
 * Exposes server version, startup time, kernel initialization state, inbound and outbound byte
 * counters and the certificate as read-only management attributes. Each value is read fresh from
 * the static server state on every call.
 */
package cz.talretro.net.server.cloud;

import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.TalreTroServer;
import cz.talretro.util.WSServerUtil;

import java.util.Date;

public class ServerStatsMonitor implements ServerStatsMonitorMBean {

	@Override
	public String getVersion() {
		return TalreTroServer.getVersion();
	}

	@Override
	public Date getStartupTime() {
		return TalreTroServer.getStartupTime();
	}

	@Override
	public boolean getIsKernelStarted() {
		return WSServerUtil.isServerInitialized();
	}

	@Override
	public long getBytesIn() {
		return TalreTroServer.BYTES_IN.get();
	}

	@Override
	public long getBytesOut() {
		return TalreTroServer.BYTES_OUT.get();
	}

	@Override
	public byte[] getCertificate() {
		return DatabaseManagerFactory.instance().getCertificate(false);
	}

}
