package cz.talretro.net.server.services.authn.registry;

import cz.talretro.net.server.services.authn.Args;

import java.io.Serializable;

/**
 * Identifier of an SSO request. It travels to the identity provider and back (RelayState) and is
 * the key of the stored request.
 */
public final class AuthnRequestId implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;

	public AuthnRequestId(String id) {
		Args.notEmpty(id);
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof AuthnRequestId && id.equals(((AuthnRequestId) obj).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
