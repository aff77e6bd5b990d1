/*
 * Template method that gives the URL of the create-new form for an evidence type: the resource's
 * list URL with ;new appended. When creation isn't possible it returns an empty string.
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

public class FkFormUrlNewMethod implements TemplateMethodModelEx {

	private final SecurityContext securityContext;
	private final UriInfo uriInfo;

	public FkFormUrlNewMethod(SecurityContext securityContext, UriInfo uriInfo) {
		this.securityContext = securityContext;
		this.uriInfo = uriInfo;
	}

	@Override
	public Object exec(final List arguments) throws TemplateModelException {
		final UrlMethodArguments args = new UrlMethodArguments(arguments);

		final AbstractCompanyResource companyResource = args
				.getCompanyResource();
		final EvidenceType et = args.getEt();

		// Each guard returns an empty string: a missing type or company resource, no mapped
		// resource, evidence that forbids new records, or a user without create permission.
		// Templates can test for empty to hide the link.
		if (et != null && companyResource != null) {
			final EvidenceResource resource = EvidenceResourceMapping.REAL
					.getEvidenceForType(companyResource, et, securityContext,
							uriInfo);
			if (resource == null) {
				return "";
			}
			if (resource.getEv().newProhibited()) {
				return "";
			}
			final boolean canCreate = resource.getCompanyContext()
					.canCreateEvidence(resource.getUserContext(), et);
			if (!canCreate) {
				return "";
			}
			final URI uri = resource.getListURI();
			// For example, a list URI ending in /faktura becomes /faktura;new.
			return uri.toString() + ";new";
		} else {
			return "";
		}
	}

}
