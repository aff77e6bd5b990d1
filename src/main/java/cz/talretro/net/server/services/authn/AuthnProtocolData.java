/*
 * Marker interface with no methods; implementing it only adds Serializable.
 */
package cz.talretro.net.server.services.authn;

import java.io.Serializable;

public interface AuthnProtocolData extends Serializable
{
}
