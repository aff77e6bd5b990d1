/*
 * Company-list resource served at the fixed path /v2/c, whose single-company entries use
 * CompanyV2Resource. Construction is forwarded to AbstractCompaniesResource, and the shorter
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
public class CompaniesV2Resource extends AbstractCompaniesResource {
	public CompaniesV2Resource() {
	}

	public CompaniesV2Resource(FlexiContainer fc, SecurityContext securityContext,
			CompanyManager companyManager, BundleAccessor bundleAccessor,
			AdminHelper adminHelper, Locale locale, DatabaseManager databaseManager,
			CentralServerDatabase csDatabase, ListingMode listingMode) {
		super(fc, securityContext, companyManager, bundleAccessor,
				adminHelper, locale, databaseManager, csDatabase, listingMode);
	}

	public CompaniesV2Resource(FlexiContainer fc, SecurityContext securityContext,
			CompanyManager companyManager, BundleAccessor bundleAccessor,
			AdminHelper adminHelper, Locale locale, DatabaseManager databaseManager,
			CentralServerDatabase csDatabase) {
		// Delegates to the full constructor, fixing the listing mode to NORMAL.
		this(fc, securityContext, companyManager, bundleAccessor, adminHelper, locale,
			databaseManager, csDatabase, ListingMode.NORMAL);
	}

	@Override
	public URI getOwnURI(UriInfo uriInfo) {
		// Ignores uriInfo and always answers with /v2/c, whatever the request's base path.
		// buildFromEncoded takes the path as already encoded.
		return UriBuilder.fromPath("/v2/c").buildFromEncoded();
	}

	@Override
	protected Class<? extends AbstractCompanyResource> getCompanyResourceClass() {
		// Names CompanyV2Resource as the per-company class for AbstractCompaniesResource.
		return CompanyV2Resource.class;
	}
}
