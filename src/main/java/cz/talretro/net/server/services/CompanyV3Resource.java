/*
 * Version 3 company resource. It inherits the v2 invisible-list endpoint and places its own URI
 * under /v3/c/. It also changes evidence lookup so that the requested path is first translated by
 * EvidenceType.translatePath and only then resolved by the inherited getEvidence.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.AdminHelper;
import cz.talretro.api.EvidenceType;
import cz.talretro.net.server.DatabaseManager;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.http.HttpParams;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.FlexiContainer;
import cz.talretro.vo.DatabaseInfo;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/** 
 * Company resource V3.
 */
public class CompanyV3Resource extends CompanyV2Resource {

    /**
     * Segment constant for this version, alongside the V2_PATH_SEGMENT inherited from the parent
     * class.
     */
    public static final String V3_PATH_SEGMENT = "v3";

    public CompanyV3Resource() {
    }

    public CompanyV3Resource(FlexiContainer fc, AbstractCompaniesResource companiesResource, HttpHeaders headers,
            DatabaseInfo database, CompanyManager adapter, SecurityContext securityContext,
            CentralServerDatabase csDatabase, DatabaseManager databaseManager, AdminHelper adminHelper) {
        super(fc, companiesResource, headers, database, adapter, securityContext, csDatabase, databaseManager,
                adminHelper);
    }

    @Override
    public URI getOwnURI(UriInfo ui) {
        // As in the other versions, the company id is inserted pre-encoded and is not escaped
        // again.
        return UriBuilder.fromPath("/v3/c/{companyId}").buildFromEncoded(getCompanyId());
    }

    @Override
    public Object getEvidenceByPath(UriInfo ui, SecurityContext sc, Request req, HttpServletRequest httpr,
            HttpServletResponse resp, HttpHeaders headers, HttpParams httpParams, String path) throws IOException,
            WSBusinessException {
        // A path that translatePath maps to null is treated as unknown and answered with null. In
        // that case getEvidence is never called, so an untranslatable segment does not reach the
        // inherited lookup.
        path = EvidenceType.translatePath(path);
        if (path == null) {
            return null;
        }
        return getEvidence(path, ui, sc, req, httpr, resp, headers, httpParams);
    }

}
