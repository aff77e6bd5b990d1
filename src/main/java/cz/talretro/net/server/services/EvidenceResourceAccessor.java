/*
 * Turns a company-relative evidence path into a handled request, in two fixed variants: REAL for
 * ordinary evidence types and VIRTUAL for virtual ones, each backed by the matching
 * EvidenceResourceMapping. get first resolves the path against the mapping's primary paths, and
 * then, for ruby mode or non-GET requests only, against its aliases. Any other request on an alias
 * receives a permanent-redirect wrapper pointing at the primary path. A resolved resource goes to
 * the variant's handle: REAL delegates to the resource itself, while VIRTUAL returns the resource
 * unchanged.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.ApiHelper;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.EvidenceTypeContract;
import cz.talretro.api.VirtualEvidenceType;
import cz.talretro.net.server.HttpCurrentRequest;
import cz.talretro.net.server.evidence.AliasedEvidenceResource;
import cz.talretro.net.server.http.HttpParams;
import cz.talretro.net.server.services.authn.AuthnHelper;
import cz.talretro.net.server.services.data.PermanentlyMoved;
import cz.talretro.service.WSBusinessException;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

public abstract class EvidenceResourceAccessor<T extends EvidenceTypeContract, R, RD extends AbstractEvidenceResourceDescriptor<T, R>> {

    private final EvidenceResourceMapping<T, R, RD> mapping;

    /**
     * The constructor is private, so the two anonymous subclasses declared below are the only
     * instances.
     */
    private EvidenceResourceAccessor(EvidenceResourceMapping<T, R, RD> mapping) {
        this.mapping = mapping;
    }

    /**
     * Creates evidence resource instance and processes request.
     */
    public Object get(AbstractCompanyResource companyResource, String path, UriInfo ui, SecurityContext securityContext,
            Request request, HttpServletRequest httpRequest, HttpServletResponse response, HttpHeaders headers,
            HttpParams httpParams) throws IOException, WSBusinessException {
        // Aliases are resolved in place only in ruby mode or for methods other than GET; a plain
        // GET on an alias falls through to the redirect further down.
        boolean canProcessAliasedUrl = "ruby".equals(ui.getQueryParameters().getFirst("mode"))
                || !"GET".equals(request.getMethod());
        // The stripped path is used for both lookups and is also the segment that the redirect
        // replaces.
        path = ApiHelper.stripNamedFilter(path);
        R evidenceResource = mapping.getEvidenceForPath(companyResource, path, securityContext, ui);
        if (evidenceResource == null && canProcessAliasedUrl) {
            evidenceResource = mapping.getEvidenceForAliases(companyResource, path, securityContext, ui);
        }
        if (evidenceResource != null) {
            return handle(evidenceResource, ui, request, httpRequest, response, headers, httpParams);
        }
        // Reached when no resource was created. If the path is an alias, the result is a
        // PermanentlyMoved wrapper. For an alias old of primary path new in company 5, /c/5/old
        // becomes /c/5/new.
        RD descriptor = mapping.getDescriptorForAliases(path);
        if (descriptor != null) {
            URI uri = buildRedirectUri(ui, "/c/" + companyResource.getCompanyId() + "/", path,
                    descriptor.getPath());
            return new AliasedEvidenceResource(new PermanentlyMoved(uri));
        }
        // Null means the path matched neither a primary path nor an alias.
        return null;
    }

    /**
     * Creates new URI based on original URI by swapping path.
     */
    public static URI buildRedirectUri(UriInfo ui, String prefix, String oldPath, String newPath) {
        HttpServletRequest request = HttpCurrentRequest.getCurrentRequest();
        // The servlet request URI is decoded before the text replacement so that an encoded path
        // still matches. String.replace swaps every occurrence of prefix plus old path, and the
        // scheme is taken from the servlet request.
        String requestUri = AuthnHelper.urlDecode(request.getRequestURI());
        return UriBuilder.fromUri(ui.getRequestUri()).scheme(request.getScheme())
                .replacePath(requestUri.replace(prefix + oldPath, prefix + newPath)).build();
    }

    /**
     * Creates evidence resource instance.
     */
    public R getEvidenceResource(AbstractCompanyResource companyResource, String path, UriInfo ui,
            SecurityContext securityContext) {
        // Looks up primary paths only, with no alias fallback and no request handling.
        return mapping.getEvidenceForPath(companyResource, path, securityContext, ui);
    }

    /**
     * Processes request.
     */
    protected abstract Object handle(R evidenceResource, UriInfo ui, Request request, HttpServletRequest httpRequest,
            HttpServletResponse response, HttpHeaders headers, HttpParams httpParams) throws WSBusinessException;

    /**
     * Accessor for real evidences.
     */
    public static final EvidenceResourceAccessor<EvidenceType, EvidenceResource, EvidenceResourceMapping.EvidenceResourceDescriptor> REAL = new EvidenceResourceAccessor<EvidenceType, EvidenceResource, EvidenceResourceMapping.EvidenceResourceDescriptor>(
            EvidenceResourceMapping.REAL) {
        @Override
        protected Object handle(EvidenceResource evidenceResource, UriInfo ui, Request request,
                HttpServletRequest httpRequest, HttpServletResponse response, HttpHeaders headers,
                HttpParams httpParams) throws WSBusinessException {
            // REAL passes the request through the evidence resource's own handle method.
            return evidenceResource.handle(0, ui, request, httpRequest, response, headers, httpParams);
        }
    };

    /**
     * Accesor for virtual evidences.
     */
    public static final EvidenceResourceAccessor<VirtualEvidenceType, VirtualEvidenceResource, EvidenceResourceMapping.VirtualEvidenceResourceDescriptor> VIRTUAL = new EvidenceResourceAccessor<VirtualEvidenceType, VirtualEvidenceResource, EvidenceResourceMapping.VirtualEvidenceResourceDescriptor>(
            EvidenceResourceMapping.VIRTUAL) {
        @Override
        protected Object handle(VirtualEvidenceResource evidenceResource, UriInfo ui, Request request,
                HttpServletRequest httpRequest, HttpServletResponse response, HttpHeaders headers,
                HttpParams httpParams) throws WSBusinessException {
            // Virtual resources are returned unprocessed; the request and its parameters are not
            // used here.
            return evidenceResource;
        }
    };

}
