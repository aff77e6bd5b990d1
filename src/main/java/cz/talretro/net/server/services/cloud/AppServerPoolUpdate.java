/*
 * Carries one pool change: the target pool id, the servers to add, and the protocol version to
 * set, which is null when absent.
 */
package cz.talretro.net.server.services.cloud;

import java.util.Set;

public class AppServerPoolUpdate {

	public String id;
	public Set<String> addServers;
	public Integer setProtocolVersion;
}
