/*
 * Names the current node after the host in its own brother discovery state, falling back to
 * "default".
 */
package cz.talretro.net.server.cloud;

import cz.talretro.net.server.brotherdiscovery.BrotherDiscoveryService;
import cz.talretro.net.server.brotherdiscovery.BrotherState;

public class CurrentNodeIdentifierImpl implements CurrentNodeIdentifier {
    private final BrotherDiscoveryService brotherDS;

    /**
     * Without a discovery service, getName always returns "default".
     */
    public CurrentNodeIdentifierImpl() {
        this(null);
    }

    public CurrentNodeIdentifierImpl(BrotherDiscoveryService brotherDiscoveryService) {
        brotherDS = brotherDiscoveryService;
    }


    @Override
    public String getName() {
        // A missing service or a missing own state both yield "default".
        BrotherState myState = brotherDS != null ? brotherDS.getMyState() : null;
        return myState != null ? myState.getHost() : "default";
    }
}
