/*
 * Carries the endpoint and association chosen when an OpenID request is created. OpenIdProtocol
 * reads them to build the redirect and later to verify the response against the same association
 * key.
 */
package cz.talretro.net.server.services.authn.openid;

import cz.talretro.net.server.services.authn.AuthnProtocolData;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class OpenIdProtocolData implements AuthnProtocolData {

	private static final long serialVersionUID = 8670091208598272849L;

	private Endpoint endpoint;
	private Association association;
	
	public OpenIdProtocolData(Endpoint endpoint, Association association) {
		this.endpoint = endpoint;
		this.association = association;
	}

	public Endpoint getEndpoint() {
		return endpoint;
	}

	public Association getAssociation() {
		return association;
	}
	
	@Override
	public String toString() {
		// Reflection lists both fields in short-prefix style.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE).toString();
	}
}
