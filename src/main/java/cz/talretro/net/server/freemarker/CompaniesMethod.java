/*
 * Template method that lists the companies available to the current request's user in the listing
 * mode fixed at construction. It ignores its arguments and returns an empty list when there is no
 * security context or no user principal.
 */
package cz.talretro.net.server.freemarker;

import cz.talretro.net.server.services.AbstractCompaniesResource;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.TalreTroPrincipal;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.SecurityContext;

public class CompaniesMethod implements TemplateMethodModel {
	private CompanyManager companyManager;

	private SecurityContext securityContext;

	/**
	 * Passed unchanged to listCompanies, so a given instance always lists companies in the same
	 * mode.
	 */
	private AbstractCompaniesResource.ListingMode listingMode;

	public CompaniesMethod(CompanyManager companyManager,
			SecurityContext securityContext,
			AbstractCompaniesResource.ListingMode listingMode) {
		super();
		this.companyManager = companyManager;
		this.securityContext = securityContext;
		this.listingMode = listingMode;
	}

	public Object exec(List arguments) throws TemplateModelException {
		if (securityContext == null) {
			return Collections.EMPTY_LIST;
		}
		// The cast assumes every principal in this context is a TalreTroPrincipal.
		final TalreTroPrincipal user = (TalreTroPrincipal) securityContext
				.getUserPrincipal();
		if (user == null) {
			return Collections.EMPTY_LIST;
		}
		// The list comes from the company manager for the current principal, so each request sees
		// only that user's listing.
		return companyManager.listCompanies(user, listingMode);
	}

}
