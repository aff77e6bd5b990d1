/*
 * Holds one firewall's rules split by protocol into an http list and a jdbc list; rules with any
 * other protocol are dropped. replaceFirewall builds fresh lists and then swaps them in, so a list
 * handed out earlier by getFirewallRules is never modified. A null firewall gives two empty lists,
 * and asking for an unknown protocol throws.
 */
package cz.talretro.net.server.cloud;

import java.util.LinkedList;
import java.util.List;

public class FirewallManager {
	public static final String PROTOCOL_HTTP = "http";
	public static final String PROTOCOL_JDBC = "jdbc";
	
	private List<CouchFirewallRule> httpRules;
	private List<CouchFirewallRule> jdbcRules;
	
	public FirewallManager(CouchFirewall cf) {
		replaceFirewall(cf);
	}
	
	public List<CouchFirewallRule> getFirewallRules(String protocol) {
		if(PROTOCOL_HTTP.equals(protocol)) {
			return httpRules;
		} else if(PROTOCOL_JDBC.equals(protocol)) {
			return jdbcRules;
		} else {
			throw new RuntimeException("No rules for protocol '" + protocol + "'.");
		}
	}
	
	public void replaceFirewall(CouchFirewall cf) {
		if(cf == null) {
			httpRules = new LinkedList<CouchFirewallRule>();
			jdbcRules = new LinkedList<CouchFirewallRule>();
			return;
		}
		LinkedList<CouchFirewallRule> hRules = new LinkedList<CouchFirewallRule>();
		LinkedList<CouchFirewallRule> jRules = new LinkedList<CouchFirewallRule>();

		for(CouchFirewallRule rule : cf.getRules()) {
			if(PROTOCOL_HTTP.equals(rule.getProtocol())) {
				hRules.add(rule);
			} else if(PROTOCOL_JDBC.equals(rule.getProtocol())) {
				jRules.add(rule);
			}
		}
		
		httpRules = hRules;
		jdbcRules = jRules;
	}
}
