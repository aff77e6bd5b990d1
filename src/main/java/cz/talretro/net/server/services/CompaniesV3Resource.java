/*
 * Declares the V3 companies resource, which reuses its parent's constructors and behaviour but
 * reports "/v3/c" as its own URI and names CompanyV3Resource as the per-company resource class.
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

/**
 * A Jersey resource to manage a set of companies. This version is V3.
 * @see CompanyManager
 */
@ImplicitProduces("text/html")
@XmlRootElement(name = "companies")
public class CompaniesV3Resource extends AbstractCompaniesResource {

    public CompaniesV3Resource() {
    }
    
	/**
	 * Passes every dependency unchanged to the superclass, including the listing mode.
	 */
	public CompaniesV3Resource(FlexiContainer fc, SecurityContext securityContext, CompanyManager companyManager,
			BundleAccessor bundleAccessor, AdminHelper adminHelper, Locale locale, DatabaseManager databaseManager,
			CentralServerDatabase csDatabase, ListingMode listingMode) {
		super(fc, securityContext, companyManager, bundleAccessor, adminHelper, locale, databaseManager, csDatabase, listingMode);
	}

    /**
     * Convenience form for callers that don't choose a listing mode: it forwards to the full
     * constructor with ListingMode.NORMAL.
     */
    public CompaniesV3Resource(FlexiContainer fc, SecurityContext securityContext, CompanyManager companyManager,
                               BundleAccessor bundleAccessor, AdminHelper adminHelper, Locale locale, DatabaseManager databaseManager,
                               CentralServerDatabase csDatabase) {
        this(fc, securityContext, companyManager, bundleAccessor, adminHelper, locale, databaseManager, csDatabase, ListingMode.NORMAL);
    }

    @Override
    public URI getOwnURI(UriInfo uriInfo) {
        // Builds a fixed relative path and ignores uriInfo, so the result doesn't depend on the
        // request's base URI.
        return UriBuilder.fromPath("/v3/c").buildFromEncoded();
    }
    
    @Override
	protected Class<? extends AbstractCompanyResource> getCompanyResourceClass() {
    	// The class reported to the superclass for single-company resources under this collection.
    	return CompanyV3Resource.class;
    }
}
