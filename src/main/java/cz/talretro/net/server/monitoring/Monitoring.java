/*
 * Declares an interface with no methods or constants.
 */
package cz.talretro.net.server.monitoring;

public interface Monitoring {

}
