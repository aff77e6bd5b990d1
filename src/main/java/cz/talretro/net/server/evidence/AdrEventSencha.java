/*
 * Sencha subresource that adds a GET /kalendar page, rendering the /evidence/udalost/kalendar
 * template with this object as the model.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.view.Viewable;

import cz.talretro.net.server.http.JerseyConfig;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.data.PropertyDescriptors;
import cz.talretro.net.server.services.sencha.EvidenceSencha;

import java.util.Locale;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public class AdrEventSencha extends EvidenceSencha {

	public AdrEventSencha(
			final Locale locale,
			final EvidenceResource resource,
			final PropertyDescriptors descriptors,
			final SecurityContext sec
	) {
		super(locale, resource, descriptors, sec);
	}

	@Path("/kalendar")
	@Produces("text/html")
	@GET
	public Response getAdmin() {
		// The response is pinned to JerseyConfig.HTML_TEXT_VARIANT rather than negotiated, which
		// matches the text/html Produces annotation.
		return Response.ok().variant(JerseyConfig.HTML_TEXT_VARIANT).entity(new Viewable("/evidence/udalost/kalendar", this)).build();
	}

}
