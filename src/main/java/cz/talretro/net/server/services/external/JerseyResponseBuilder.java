/*
 * Turns an error, timeout or HTML external-app result into the JAX-RS Response returned to the
 * caller.
 */
package cz.talretro.net.server.services.external;

import javax.ws.rs.core.Response;

public interface JerseyResponseBuilder {

    Response build(final ExternalAppInvocation result);
}
