package cz.talretro.net.server.services.stats;

import cz.talretro.WSApplicationException;

/**
 * Exception thrown when expected configuration is missing.
 */
@SuppressWarnings("serial")
public class ConfigurationMissingException extends WSApplicationException {
    /**
     * Declared by the stats getXML methods that call checkController.
     */
    public ConfigurationMissingException(String message) {
        super(message);
    }
}
