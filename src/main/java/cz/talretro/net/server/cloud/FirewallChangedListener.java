package cz.talretro.net.server.cloud;

/**
 * Takes no arguments, so the new state is only available by fetching it again.
 */
public interface FirewallChangedListener {
	/**
	 * On firewall changed, you have to get new firewall with {@link Cloud#getFirewall()},
	 * <strong>never</strong> use old cached value.
	 */
	void onFirewallChanged();
}
