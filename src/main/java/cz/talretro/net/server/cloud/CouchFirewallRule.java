package cz.talretro.net.server.cloud;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One rule of the firewall document; FirewallManager sorts the rules by their protocol ("http" or
 * "jdbc").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CouchFirewallRule implements Serializable {

	private static final long serialVersionUID = 1L;

	private String protocol;

	@JsonProperty("protocol")
	public String getProtocol() {
		return protocol;
	}

	@JsonProperty("protocol")
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
}
