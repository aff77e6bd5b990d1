/*
 * Gives static access to the ConnectionRegistry component, resolving it from FlexiContainer on
 * every call instead of caching it.
 */
package cz.talretro.net.server.tcp;

import cz.talretro.util.FlexiContainer;

public final class ConnectionRegistryHolder {

    private static final Class<ConnectionRegistry> COMPONENT_CLASS = ConnectionRegistry.class;

    private ConnectionRegistryHolder() {
    }

    public static ConnectionRegistry getInstance() {
        return FlexiContainer.getMainComponent(COMPONENT_CLASS);
    }

}
