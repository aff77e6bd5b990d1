package cz.talretro.net.server.action;

import cz.talretro.api.UserContext;

/**
 * Resource that has own context, which can be used
 */
public interface UserContextable {

    /**
     * Get context
     * @return context
     */
    UserContext getUserContext();


}
