/*
 * Gives static code the AuthSessionRegistry by asking FlexiContainer for its main component of
 * that type on every call, caching nothing.
 */
package cz.talretro.net.server.tcp;

import cz.talretro.util.FlexiContainer;

public final class AuthSessionRegistryHolder {

	private static final Class<AuthSessionRegistry> COMPONENT_CLASS = AuthSessionRegistry.class;

	private AuthSessionRegistryHolder() {
	}

	public static AuthSessionRegistry getInstance() {
		return FlexiContainer.getMainComponent(COMPONENT_CLASS);
	}

}
