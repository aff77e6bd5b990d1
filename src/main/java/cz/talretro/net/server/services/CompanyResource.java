/*
 * Exposes a company as a REST resource under the unversioned /c/ prefix. All request handling is
 * inherited from AbstractCompanyResource; only the construction of the resource's own URI is
 * overridden here.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.AdminHelper;
import cz.talretro.net.server.DatabaseManager;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.util.FlexiContainer;
import cz.talretro.vo.DatabaseInfo;

import java.net.URI;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlRootElement;

/** 
 * Company resource.
 */
@XmlRootElement(name = "companies")
public class CompanyResource extends AbstractCompanyResource {

    public CompanyResource() {
    }

    public CompanyResource(FlexiContainer fc, AbstractCompaniesResource companiesResource, HttpHeaders headers,
            DatabaseInfo database, CompanyManager adapter, SecurityContext securityContext,
            CentralServerDatabase csDatabase, DatabaseManager databaseManager, AdminHelper adminHelper) {
        super(fc, companiesResource, headers, database, adapter, securityContext, csDatabase, databaseManager,
                adminHelper);
    }

    @Override
    public URI getOwnURI(UriInfo ui) {
        // The company id is inserted as already encoded, so buildFromEncoded does not escape it a
        // second time; a company id of 42 yields /c/42.
        return UriBuilder.fromPath("/c/{companyId}").buildFromEncoded(getCompanyId());
    }

}
