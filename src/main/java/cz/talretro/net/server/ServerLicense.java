/*
 * Exposes three licence flags: write access, REST API and web interface.
 */
package cz.talretro.net.server;

public interface ServerLicense {

	public boolean getWriteEnabled();
	public boolean getRestApiEnabled();
	public boolean getWebEnabled();
}
