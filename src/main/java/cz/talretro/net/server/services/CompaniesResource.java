/*
 * Company-list resource served at the fixed path /c, whose single-company entries use
 * CompanyResource. Construction is forwarded to AbstractCompaniesResource, and the shorter
 * constructor fills in ListingMode.NORMAL.
 */
package cz.talretro.net.server.services;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.AdminHelper;
import cz.talretro.api.BundleAccessor;
import cz.talretro.net.server.DatabaseManager;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.util.FlexiContainer;

import java.net.URI;
import java.util.Locale;

import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlRootElement;

@ImplicitProduces("text/html")
@XmlRootElement(name = "companies")
public class CompaniesResource extends AbstractCompaniesResource {


	public CompaniesResource() {
	}

	public CompaniesResource(FlexiContainer fc, SecurityContext securityContext,
			CompanyManager companyManager, BundleAccessor bundleAccessor,
			AdminHelper adminHelper, Locale locale, DatabaseManager databaseManager,
			CentralServerDatabase csDatabase, ListingMode listingMode) {
		super(fc, securityContext, companyManager, bundleAccessor,
				adminHelper, locale, databaseManager, csDatabase, listingMode);
	}

	public CompaniesResource(FlexiContainer fc, SecurityContext securityContext,
			CompanyManager companyManager, BundleAccessor bundleAccessor,
			AdminHelper adminHelper, Locale locale, DatabaseManager databaseManager,
			CentralServerDatabase csDatabase) {
		// Delegates to the full constructor, fixing the listing mode to NORMAL.
		this(fc, securityContext, companyManager, bundleAccessor, adminHelper, locale,
			databaseManager, csDatabase, ListingMode.NORMAL);
	}

	@Override
	public URI getOwnURI(UriInfo uriInfo) {
		// Ignores uriInfo and always answers with /c, whatever the request's base path.
		// buildFromEncoded takes the path as already encoded.
		return UriBuilder.fromPath("/c").buildFromEncoded();
	}

	@Override
	protected Class<? extends AbstractCompanyResource> getCompanyResourceClass() {
		// Names CompanyResource as the per-company class for AbstractCompaniesResource.
		return CompanyResource.class;
	}
}
