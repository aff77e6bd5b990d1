package cz.talretro.net.server.brotherdiscovery;

import cz.talretro.api.HostAndPort;

import java.util.Collection;
import java.util.Set;

/**
 * This server's view of its cluster: app pools, brothers, its own state, and proxies for calling
 * the brothers.
 */
public interface BrotherDiscoveryService {

	public void setAppPoolId(String appPoolId);

	public Set<String> getAppPoolIds();

	public Set<String> getPrimaryAppPools();

	public boolean isMyPrimaryAppPool(String appPoolId);

	public void setClusterHosts(Collection<HostAndPort> hosts);

	public String getUUID();

	/**
	 * The value BrotherDiscoveryImpl reports as lastVersion in getChanges.
	 */
	public long getCurrentVersion();

	public Collection<BrotherState> getBrothers();

	/**
	 * Callers in BrotherDiscoveryImpl treat a null result as an unknown host.
	 */
	public BrotherState getMyState();

	/**
	 * Returns a proxy presenting the brothers.
	 *
	 * @return the brothers proxy
	 * @see #getProxyAll()
	 */
	public BrotherDiscovery getProxyBrothers();

	/**
	 * Returns a proxy presenting all brothers including this server.
	 *
	 * @return the proxy
	 * @see #getProxyBrothers()
	 */
	public BrotherDiscovery getProxyAll();

	public boolean getIsClusteringEnabled();

	public boolean getIsCloudClusteringEnabled();

	public void addListener(BrotherDiscoveryServiceListener listener);

	public boolean isBrotherAddress(String serverAddress);
}
