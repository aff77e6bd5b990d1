/*
 * Template method that builds the URL of an evidence resource from the parsed UrlMethodArguments.
 * It returns the detail URL when an object id is given and the list URL otherwise.
 */
package cz.talretro.net.server.freemarker;

import cz.talretro.api.EvidenceType;
import cz.talretro.net.server.services.AbstractCompanyResource;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.EvidenceResourceMapping;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.net.URI;
import java.util.List;

import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

public class FkFormUrlListMethod implements TemplateMethodModelEx {

	private final SecurityContext securityContext;
	private final UriInfo uriInfo;

	public FkFormUrlListMethod(SecurityContext securityContext, UriInfo uriInfo) {
		this.securityContext = securityContext;
		this.uriInfo = uriInfo;
	}

	@Override
	public Object exec(final List arguments) throws TemplateModelException {
		final UrlMethodArguments args = new UrlMethodArguments(arguments);

		final AbstractCompanyResource companyResource = args.getCompanyResource();
		final String objectId = args.getObjectId();
		final EvidenceType et = args.getEt();

		// A missing evidence type or company resource, or a type with no mapped resource, gives an
		// empty string instead of failing the template.
		if (et != null && companyResource != null) {
			// The REAL mapping resolves the resource for the type using this request's security
			// context and URI info.
			final EvidenceResource resource = EvidenceResourceMapping.REAL
					.getEvidenceForType(companyResource, et, securityContext,
							uriInfo);
			if (resource == null) {
				return "";
			}
			final URI uri = objectId != null ? resource.getDetailURI(objectId)
					: resource.getListURI();
			return uri.toString();
		} else {
			return "";
		}
	}
}
