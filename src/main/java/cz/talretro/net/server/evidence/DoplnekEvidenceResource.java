/*
 * Exposes HTTP endpoints that drive an addon record through its lifecycle: activation, confirming
 * activation, pausing and unpausing, reading a configuration URL, deactivation, reporting it
 * broken or fixed, reading its status, and an authorized redirect. Each PUT handler forwards to
 * its POST twin, so both verbs behave the same. Handlers other than activation resolve the addon
 * by id. They return a PermanentlyMoved result unchanged, and otherwise pass the record and the
 * request context to the matching method of the DoplnekEvidence obtained from getEv. All handlers
 * except activation confirmation and the redirect first call checkCustomEndpointsEnabled.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.NotFoundException;
import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.AddonConfigUrlResponse;
import cz.talretro.api.AddonStatusResponse;
import cz.talretro.api.DoplnekEvidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.doplnek.AddonBrokenRequest;
import cz.talretro.api.doplnek.AddonInstallRequest;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.data.PermanentlyMoved;
import cz.talretro.net.server.services.data.StatusResponse;
import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.WSIdable;

import java.net.URI;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ImplicitProduces(value = "text/html")
public class DoplnekEvidenceResource extends EvidenceResource<DoplnekEvidence> {
	public static final String PATH_ACTIVATE = "aktivace";
	public static final String PATH_CONFIRM_ACTIVATION = "potvrzeni-aktivace";
	public static final String PATH_PAUSE = "pozastaveni";
	public static final String PATH_UNPAUSE = "zrusit-pozastaveni";
	public static final String PATH_CONFIG = "konfigurace";
	public static final String PATH_DEACTIVATE = "deaktivace";
	public static final String PATH_BROKEN = "nahlaseni-chyby";
	public static final String PATH_FIXED = "nahlaseni-opravy";
	public static final String PATH_STATUS = "status";
	public static final String PATH_REDIRECT = "presmerovani";
	/**
	 * Names of the query parameters read by the redirect endpoint.
	 */
	public static final String PARAM_CALLBACK_URL = "callbackUrl";
	public static final String PARAM_PODPIS = "podpis";

	private static final Logger LOG = LoggerFactory.getLogger(DoplnekEvidenceResource.class);


	/**
	 * Resolves the path id through the inherited getInstanceObject. The result is either the addon
	 * record or a PermanentlyMoved marker, and every caller tests for the marker before casting.
	 */
	private Object getInstance(Request request, UriInfo uriInfo, String addonId) throws WSBusinessException {
		return getInstanceObject(addonId, request, uriInfo, false);
	}

	/**
	 * Asks the evidence, with the current request context, whether these custom endpoints may be
	 * used; a refusal surfaces as WSBusinessException, which stops the handler before any addon is
	 * touched.
	 */
	private void checkCustomEndpointsEnabled() throws WSBusinessException {
		this.getEv().checkCustomEndpointsEnabled(this.getRequestContext());
	}

	/**
	 * PUT alias; identical to the POST handler it forwards to.
	 */
	@PUT
	@Path("/" + PATH_ACTIVATE + "/{addonStoreId}")
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript"})
	public Object aktivaceDoplnkuPut(@Context Request request, @Context UriInfo uriInfo, @PathParam(value = "addonStoreId") String addonStoreId, AddonInstallRequest addonInstallRequest, @Context MyUriBuilder myUriBuilder) throws Exception {
		return aktivaceDoplnkuPost(request, uriInfo, addonStoreId, addonInstallRequest, myUriBuilder);
	}

	@POST
	@Path("/" + PATH_ACTIVATE + "/{addonStoreId}")
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript"})
	public Object aktivaceDoplnkuPost(@Context Request request, @Context UriInfo uriInfo, @PathParam(value = "addonStoreId") String addonStoreId, AddonInstallRequest addonInstallRequest, @Context MyUriBuilder myUriBuilder) throws Exception {
		// The check runs before anything is built or activated, so a refused request leaves no new
		// addon behind.
		this.checkCustomEndpointsEnabled();
		DoplnekEvidence evidence = this.getEv();
		// Company base URL, for example ending in c/demo for company id demo; it is handed to
		// activate and reused below to form the new record's location.
		String serverUrl = myUriBuilder.fromPath("c/{companyId}").build(new Object[] { this.getCompanyId() }).toString();
		WSIdable doplnek = evidence.activate(addonStoreId, this.getRequestContext(), addonInstallRequest, serverUrl);
		// Location of the created record, for example base + "/" + the DOPLNEK path + "/5" for id
		// 5, followed by the suffix from the request arguments.
		String doplnekUrl = serverUrl + "/" + EvidenceType.DOPLNEK.getPath() + "/" + doplnek.getId() + this.getRequestArgs().getUrlSuffix();
		// Answers 201 Created with a Location header and no body.
		return Response.created(URI.create(doplnekUrl)).build();
	}

	@GET
	@Path("/{id}/" + PATH_CONFIG)
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript"})
	public Object configDoplnkuGet(@Context Request request, @Context UriInfo uriInfo, @PathParam(value = "id") String addonId, @Context MyUriBuilder myUriBuilder) throws Exception {
		this.checkCustomEndpointsEnabled();
		// Same company base URL as in activation, handed to config alongside the record.
		String serverUrl = myUriBuilder.fromPath("c/{companyId}").build(new Object[] { this.getCompanyId() }).toString();
		Object instance = this.getInstance(request, uriInfo, addonId);
		// A moved record is returned as-is, so the client gets the redirect and no action is
		// taken.
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		// The cast relies on every result that is not PermanentlyMoved being a WSIdable.
		String configUrlString = this.getEv().config((WSIdable)instance, this.getRequestContext(), serverUrl);
		AddonConfigUrlResponse configUrl = new AddonConfigUrlResponse();
		configUrl.setUrl(configUrlString);
		configUrl.setSuccess(true);
		return Response.ok(configUrl).build();
	}

	@PUT
	@Path("/{id}/" + PATH_PAUSE)
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript"})
	public Object pauseDoplnkuPut(@Context Request request, @Context UriInfo uriInfo, @PathParam(value = "id") String addonId) throws Exception {
		return pauseDoplnkuPost(request, uriInfo, addonId);
	}

	@POST
	@Path("/{id}/" + PATH_PAUSE)
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript"})
	public Object pauseDoplnkuPost(@Context Request request, @Context UriInfo uriInfo, @PathParam(value = "id") String addonId) throws Exception {
		this.checkCustomEndpointsEnabled();
		Object instance = this.getInstance(request, uriInfo, addonId);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		this.getEv().pause(((WSIdable)instance), this.getRequestContext());
		// Success is signalled by a default StatusResponse; the pause outcome itself is not echoed
		// back.
		return Response.ok(new StatusResponse()).build();
	}

	@PUT
	@Path("/{id}/" + PATH_UNPAUSE)
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript"})
	public Object unpauseDoplnkuPut(@Context Request request, @Context UriInfo uriInfo, @PathParam(value = "id") String addonId) throws Exception {
		return unpauseDoplnkuPost(request, uriInfo, addonId);
	}

	@POST
	@Path("/{id}/" + PATH_UNPAUSE)
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript"})
	public Object unpauseDoplnkuPost(@Context Request request, @Context UriInfo uriInfo, @PathParam(value = "id") String addonId) throws Exception {
		this.checkCustomEndpointsEnabled();
		Object instance = this.getInstance(request, uriInfo, addonId);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		this.getEv().unpause(((WSIdable)instance), this.getRequestContext());
		return Response.ok(new StatusResponse()).build();
	}

	@PUT
	@Path("/{id}/" + PATH_CONFIRM_ACTIVATION)
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript"})
	public Object confirmActivationDoplnkuPut(@Context Request request, @Context UriInfo uriInfo, @PathParam(value = "id") String addonId) throws Exception {
		return confirmActivationDoplnkuPost(request, uriInfo, addonId);
	}

	@POST
	@Path("/{id}/" + PATH_CONFIRM_ACTIVATION)
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript"})
	public Object confirmActivationDoplnkuPost(@Context Request request, @Context UriInfo uriInfo, @PathParam(value = "id") String addonId) throws Exception {
		// Unlike the other addon handlers, this one does not call checkCustomEndpointsEnabled
		// before acting.
		Object instance = this.getInstance(request, uriInfo, addonId);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		this.getEv().confirmActivation(((WSIdable)instance), this.getRequestContext());
		return Response.ok(new StatusResponse()).build();
	}

	@PUT
	@Path("/{id}/" + PATH_DEACTIVATE)
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript"})
	public Object deactivateDoplnkuPut(@Context Request request, @Context UriInfo uriInfo, @PathParam(value = "id") String addonId) throws Exception {
		return deactivateDoplnkuPost(request, uriInfo, addonId);
	}

	@POST
	@Path("/{id}/" + PATH_DEACTIVATE)
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript"})
	public Object deactivateDoplnkuPost(@Context Request request, @Context UriInfo uriInfo, @PathParam(value = "id") String addonId) throws Exception {
		this.checkCustomEndpointsEnabled();
		Object instance = this.getInstance(request, uriInfo, addonId);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		this.getEv().deactivate(((WSIdable)instance), this.getRequestContext());
		return Response.ok(new StatusResponse()).build();
	}

	@PUT
	@Path("/{id}/" + PATH_BROKEN)
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript"})
	public Object brokenDoplnekPut(@Context Request request, @Context UriInfo uriInfo, @PathParam(value = "id") String addonId, AddonBrokenRequest addonBrokenRequest) throws Exception {
		return brokenDoplnekPost(request, uriInfo, addonId, addonBrokenRequest);
	}

	@POST
	@Path("/{id}/" + PATH_BROKEN)
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript"})
	public Object brokenDoplnekPost(@Context Request request, @Context UriInfo uriInfo, @PathParam(value = "id") String addonId, AddonBrokenRequest addonBrokenRequest) throws Exception {
		this.checkCustomEndpointsEnabled();
		Object instance = this.getInstance(request, uriInfo, addonId);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		// The request body is optional; without one, broken is called with a null status message.
		String statusMessage = addonBrokenRequest != null ? addonBrokenRequest.getStatusMessage() : null;
		this.getEv().broken(((WSIdable)instance), this.getRequestContext(), statusMessage);
		return Response.ok(new StatusResponse()).build();
	}

	@PUT
	@Path("/{id}/" + PATH_FIXED)
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript"})
	public Object fixedDoplnekPut(@Context Request request, @Context UriInfo uriInfo, @PathParam(value = "id") String addonId) throws Exception {
		return fixedDoplnekPost(request, uriInfo, addonId);
	}

	@POST
	@Path("/{id}/" + PATH_FIXED)
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript"})
	public Object fixedDoplnekPost(@Context Request request, @Context UriInfo uriInfo, @PathParam(value = "id") String addonId) throws Exception {
		this.checkCustomEndpointsEnabled();
		Object instance = this.getInstance(request, uriInfo, addonId);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		this.getEv().fixed(((WSIdable)instance), this.getRequestContext());
		return Response.ok(new StatusResponse()).build();
	}

	@GET
	@Path("/{id}/" + PATH_STATUS)
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript"})
	public Object statusDoplnkuGet(@Context Request request, @Context UriInfo uriInfo, @PathParam(value = "id") String addonId) throws Exception {
		this.checkCustomEndpointsEnabled();
		Object instance = this.getInstance(request, uriInfo, addonId);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		// Here the resolved object is passed uncast; the returned status URL is wrapped in a
		// response marked successful.
		String statusUrl = this.getEv().status(instance, this.getRequestContext());
		AddonStatusResponse addonStatusResponse = new AddonStatusResponse();
		addonStatusResponse.setStatusUrl(statusUrl);
		addonStatusResponse.setSuccess(true);
		return Response.ok(addonStatusResponse).build();
	}

	@GET
	@Path("/{id}/" + PATH_REDIRECT)
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript"})
	public Object presmerovaniDoplnkuGet(@Context Request request, @Context UriInfo uriInfo, @PathParam(value = "id") String addonId, @QueryParam(value = PARAM_CALLBACK_URL) String callbackUrl, @QueryParam(value = PARAM_PODPIS) String podpis) throws Exception {
		// Lookup goes through getRedirectInstance, so a missing or refused addon yields the
		// evidence's redirect-not-allowed message instead of the raw lookup error.
		Object instance = this.getRedirectInstance(request, uriInfo, addonId);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		// Both query parameters are null when absent from the URL and are passed on as given.
		String targetUrl = this.getEv().buildAuthorizedRedirectUrl((WSIdable)instance, this.getRequestContext(), callbackUrl, podpis);
		// Answers 303 See Other to the built URL; no-cache keeps the redirect from being reused
		// without revalidation, and no-referrer keeps this URL, which carries podpis, out of the
		// target's Referer header.
		return Response.seeOther(URI.create(targetUrl)).cacheControl(CacheControl.valueOf("no-cache")).header("Referrer-Policy", "no-referrer").build();
	}

	/**
	 * HTML variant of the same path, so a browser asking for text/html receives the same redirect.
	 */
	@GET
	@Path("/{id}/" + PATH_REDIRECT)
	@Produces("text/html")
	public Object presmerovaniDoplnkuGetHtml(@Context Request request, @Context UriInfo uriInfo, @PathParam(value = "id") String addonId, @QueryParam(value = PARAM_CALLBACK_URL) String callbackUrl, @QueryParam(value = PARAM_PODPIS) String podpis) throws Exception {
		return presmerovaniDoplnkuGet(request, uriInfo, addonId, callbackUrl, podpis);
	}

	/**
	 * Converts NotFoundException or WSBusinessException from the lookup into a new
	 * WSBusinessException carrying the evidence's redirect message. The cause is only logged with
	 * the addon id, so the client cannot tell a missing addon from a refused one.
	 */
	private Object getRedirectInstance(Request request, UriInfo uriInfo, String addonId) throws WSBusinessException {
		try {
			return this.getInstance(request, uriInfo, addonId);
		}
		catch (NotFoundException | WSBusinessException e) {
			LOG.warn("Přesměrování na nedostupný doplněk {}.", addonId, e);
			throw new WSBusinessException(this.getEv().getRedirectNotAllowedMessage(this.getRequestContext()));
		}
	}
}
