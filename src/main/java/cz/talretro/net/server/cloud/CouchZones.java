/*
 * Holds a zone's host and port, read and written as flat JSON fields through @JsonUnwrapped, and
 * copies them into an AppZoneInfo through fillAppZone.
 */
package cz.talretro.net.server.cloud;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import cz.talretro.api.HostAndPort;
import cz.talretro.net.server.services.cloud.AppZoneInfo;

public class CouchZones {

	private HostAndPort hostAndPort;

	@JsonUnwrapped
	public HostAndPort getHostAndPort() {
		return hostAndPort;
	}

	@JsonUnwrapped
	public void setHostAndPort(HostAndPort hostAndPort) {
		this.hostAndPort = hostAndPort;
	}

	public void fillAppZone(final AppZoneInfo zone) {
		zone.setHostAndPort(hostAndPort);
	}
}
