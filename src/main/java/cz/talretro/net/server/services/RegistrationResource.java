/*
 * Exposes one POST endpoint that hands the raw save-step JSON body to RegistrationApiHelper.
 * Before forwarding, it checks the caller for license management.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.ServerConfiguration;

import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public class RegistrationResource {

    public static final String SAVE_STEP_PATH = "save-step";

    private final RegistrationApiHelper registrationApiHelper;

    public RegistrationResource(ServerConfiguration serverConfig) {
        registrationApiHelper = new RegistrationApiHelper(serverConfig);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path(SAVE_STEP_PATH)
    public Response saveStep(InputStream body,
                             @Context SecurityContext securityContext) throws IOException, InterruptedException {

        // Casts the principal to TalreTroPrincipal, and the license-management check runs before
        // forwarding, so the external API is reached only after it.
        final TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
        GroupsResource.checkLicenseMgmt(user);

        return registrationApiHelper.callSaveStep(body, user);
    }
}
