/*
 * Jackson mix-in that binds the JSON properties "host" and "port" to a two-argument constructor
 * and the matching getters.
 */
package cz.talretro.net.server.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class HostAndPortMixin {

	HostAndPortMixin(@JsonProperty("host") String host,@JsonProperty("port") int port) {}

	@JsonProperty("host") 
	abstract String getHost();
	
	@JsonProperty("port") 
	abstract int getPort();
	
}
