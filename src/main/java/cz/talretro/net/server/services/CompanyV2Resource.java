/*
 * Serves the version 2 company resource, whose own URI sits under /v2/c/. It adds a GET endpoint
 * that lists, for each evidence type, the property names hidden from the current user. The
 * endpoint builds a standalone request context from the user's company context and walks every
 * EvidenceType value, optionally skipping types the company context marks as ignored. It then
 * wraps the collected names together with the company id and name.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.AdminHelper;
import cz.talretro.api.CompanyContext;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.PropertyNames;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContextProvider;
import cz.talretro.api.UserContext;
import cz.talretro.net.server.DatabaseManager;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.services.data.InvisibleProperties;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.FlexiContainer;
import cz.talretro.vo.DatabaseInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlRootElement;

/** 
 * Company resource V2.
 */
@XmlRootElement(name = "companies")
public class CompanyV2Resource extends AbstractCompanyResource {

    /**
     * Path segment constant for this version; getOwnURI below writes the literal /v2 instead of
     * reading this constant.
     */
    public static final String V2_PATH_SEGMENT = "v2";

    public CompanyV2Resource() {
    }

    public CompanyV2Resource(FlexiContainer fc, AbstractCompaniesResource companiesResource, HttpHeaders headers,
            DatabaseInfo database, CompanyManager adapter, SecurityContext securityContext,
            CentralServerDatabase csDatabase, DatabaseManager databaseManager, AdminHelper adminHelper) {
        super(fc, companiesResource, headers, database, adapter, securityContext, csDatabase, databaseManager,
                adminHelper);
    }

    @Override
    public URI getOwnURI(UriInfo ui) {
        return UriBuilder.fromPath("/v2/c/{companyId}").buildFromEncoded(getCompanyId());
    }

    @GET
    @Path("/invisible-list")
    @Produces({ "application/xml", "text/xml", "application/json", "text/javascript" })
    public InvisibleProperties getInvisibleList() throws WSBusinessException {
        RequestContextProvider requestContextProvider;
        UserContext userContext = getUserContext();
        CompanyContext companyContext = userContext.getCompanyContext();
        // The request context comes from a standalone provider created by the company context.
        // RequestContextCleaner turns it into the context that RequestArgs carries into each
        // getInvisiblePropertyNames call below.
        requestContextProvider = companyContext.createStandaloneRequestContextProvider();
        RequestArgs requestArgs = new RequestArgs(RequestContextCleaner.getRequestContext(requestContextProvider, userContext));
        Collection<PropertyNames> evidenceDescriptors = new ArrayList<PropertyNames>();
        // Evaluated once before the loop. When it is false, no type is skipped, so the result
        // holds one entry per EvidenceType value in enum order.
        boolean isSkipIgnoredEvidences = companyContext.isSkipIgnoredEvidences(userContext);
        for (EvidenceType evidenceType : EvidenceType.values()) {
            if (isSkipIgnoredEvidences && CompanyContext.isEvidenceIgnoredInInvisibleList(evidenceType)) {
                continue;
            }
            Evidence e = companyContext.getEvidence(evidenceType, evidenceType.getPath());
            // Each evidence is looked up by its type together with the type's own path, and
            // contributes exactly one PropertyNames entry to the list.
            evidenceDescriptors.add(e.getInvisiblePropertyNames(requestArgs));
        }
        return new InvisibleProperties(getCompanyId(), getCompanyName(), evidenceDescriptors);
    }

}
