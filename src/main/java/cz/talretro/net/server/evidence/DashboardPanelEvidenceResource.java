/*
 * Serves dashboard panels over HTTP: a per-user lookup, an HTML redirect into the web application,
 * and a panel view rendered through the inherited list handling. Both GET handlers on /{id} first
 * turn the external id into an internal one with fixId, which answers 404 when no panel matches.
 * The view also makes sure the company context has loaded the panel before it delegates. The
 * redirect keeps two session-related parameters in the query string and moves all other query
 * parameters into the URL fragment.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.NotFoundException;
import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.DashboardDescriptor;
import cz.talretro.api.DashboardPanelEvidence;
import cz.talretro.net.server.action.RestActionHelper;
import cz.talretro.net.server.http.HttpParams;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.WSBusinessException;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.core.Variant;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ImplicitProduces("text/html")
public class DashboardPanelEvidenceResource extends EvidenceResource<DashboardPanelEvidence> {

	private static final Logger LOG = LoggerFactory.getLogger(DashboardPanelEvidenceResource.class);
	private List<Variant> variantsForRedirectToApp = Variant.VariantListBuilder.newInstance().mediaTypes(MediaType.TEXT_HTML_TYPE).add().build();

	@GET
	@Path("/for-user")
	@Produces({"application/xml", "text/xml", MediaType.APPLICATION_JSON})
	public Object forUser(@QueryParam("userId") String userId) throws WSBusinessException {
		// The response is always 204 No Content; the lookup's return value is not included in it.
		getEv().findDashboardPanels(userId, getRequestArgs());
		return Response.noContent().build();
	}

	@GET
	@Path("/{id}")
	@Produces(MediaType.TEXT_HTML)
	public Object redirectToApp(@PathParam("id") String id, @Context UriInfo uriInfo, @Context MyUriBuilder myUriBuilder) throws WSBusinessException {
		// Called only to answer 404 for an unknown id; the redirect still uses the id exactly as
		// given.
		fixId(id, uriInfo);
		URI uri = createRedirectUri(id, uriInfo, myUriBuilder);
		return Response.seeOther(uri).build();
	}

	@GET
	@Path("/{id}")
	public Object viewDashboardPanel(@Context UriInfo ui, @Context Request request, @PathParam("id") String id,
			@Context HttpServletRequest httpRequest, @Context HttpServletResponse response, @Context HttpHeaders httpHeaders, @Context HttpParams httpParams)
			throws WSBusinessException {

		int internalId = fixId(id, uriInfo);
		checkDashboardPanelIsInitialized(internalId);

		// zobrazení pomocí super.list
		Object o = super.list(ui, request, Integer.toString(internalId), httpRequest, response, httpHeaders, httpParams);

		// super.list receives the internal id as text; only a RestActionHelper result is rendered,
		// by handling this request, and any other result becomes 404.
		if (o instanceof RestActionHelper) {
			RestActionHelper r = (RestActionHelper) o;
			return r.handle(request);
		} else {
			throw new NotFoundException(uriInfo.getRequestUri());
		}
	}

	private int fixId(String id, UriInfo uriInfo) throws WSBusinessException {
		Integer idInt = getEv().getIdForExtId(getRequestArgs(), id);
		// Both null and -1 mean that the external id matched no panel.
		if (idInt == null || idInt.intValue() == -1) {
			throw new NotFoundException(uriInfo.getRequestUri());
		}
		return idInt;
	}

	private URI createRedirectUri(String id, UriInfo uriInfo, MyUriBuilder myUriBuilder) {
		// Only inDesktopApp and authSessionId stay in the real query string; the ignore set is
		// empty, so every other parameter moves into the fragment.
		Set<String> paramsToPlaceBeforeHash = new HashSet<>();
		paramsToPlaceBeforeHash.add("inDesktopApp");
		paramsToPlaceBeforeHash.add("authSessionId");
		Set<String> paramsToIgnore = new HashSet<>();
		
		// The dummy path x only lets this builder collect query parameters; only its raw query is
		// used below.
		UriBuilder fragmetUriBuilder = myUriBuilder.fromPath("x");
		UriBuilder redirectUriBuilder = myUriBuilder.fromPath("/c/{companyId}/app/");
		
		MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
		for (Map.Entry<String, List<String>> entry : queryParameters.entrySet()) {
			if (paramsToIgnore.contains(entry.getKey())) {
				continue;
			} else if (paramsToPlaceBeforeHash.contains(entry.getKey())) {
				redirectUriBuilder.queryParam(entry.getKey(), entry.getValue().toArray());
			} else {
				fragmetUriBuilder.queryParam(entry.getKey(), entry.getValue().toArray());
			}
		}
		
		String fragment = "/dashboard/{id}";
		String fragmentQuery = fragmetUriBuilder.build().getRawQuery();
		// With no fragment parameters the raw query is null or blank, and the fragment stays
		// without a question mark.
		if (StringUtils.isNotBlank(fragmentQuery)) {
			fragment = fragment + "?" + fragmentQuery;
		}
		
		// buildFromEncoded fills companyId and then id, in order of appearance, without
		// re-encoding them; for example company demo, id 7 and query inDesktopApp=true&tab=a give
		// /c/demo/app/?inDesktopApp=true#/dashboard/7?tab=a.
		return redirectUriBuilder
				.fragment(fragment)
				.buildFromEncoded(getCompanyResource().getCompanyId(), id);
	}

	/**
	 * Pokud dashboard s daným ID není již inicializovaný, přinutíme kontext firmy k jeho inicializování
	 */
	private void checkDashboardPanelIsInitialized(int panelId) {
		// A null list is treated like a list that lacks the panel and so triggers loading; panels
		// are matched by internal id.
		List<DashboardDescriptor> initializedDashboards = getCompanyContext().getDashboards();
		if (initializedDashboards != null) {
			boolean isInitialized = false;
			for (DashboardDescriptor dashboardDescriptor : initializedDashboards) {
				if (panelId == dashboardDescriptor.getId() ) {
					isInitialized = true;
					break;
				}
			}
			if (isInitialized) {
				return; // dashboard existuje a je již inicializován
			}
		}
		// dashboard se ještě neinicializoval, proto spustíme jeho inicializaci
		// a poté bude dostupný v kontextu firmy
		getCompanyContext().loadDashboards(getUserContext());
	}

}
