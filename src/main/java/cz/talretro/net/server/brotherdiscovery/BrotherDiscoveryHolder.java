/*
 * Gives static access to the BrotherDiscoveryService held by FlexiContainer, returning whatever
 * getMainComponentIfExists yields for that class, cast to the service type.
 */
package cz.talretro.net.server.brotherdiscovery;

import cz.talretro.util.FlexiContainer;

/**
 * Singleton wrapper for default component
 */
public final class BrotherDiscoveryHolder {
    private static final Class<BrotherDiscoveryService> COMPONENT_CLASS = BrotherDiscoveryService.class;

    private BrotherDiscoveryHolder()  {}


    public static BrotherDiscoveryService getInstance() {
        return (BrotherDiscoveryService) FlexiContainer.getMainComponentIfExists(COMPONENT_CLASS);
    }

}
