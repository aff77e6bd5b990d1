/*
 * Management interface whose getters JMX naming turns into read-only attributes of
 * ServerStatsMonitor.
 */
package cz.talretro.net.server.cloud;

import java.util.Date;

public interface ServerStatsMonitorMBean {

	String getVersion();

	Date getStartupTime();

    boolean getIsKernelStarted();

	long getBytesIn();

	long getBytesOut();

	byte[] getCertificate();

}
