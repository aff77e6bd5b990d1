/*
 * Serves the admin area over JAX-RS: the root GET returns an HTML page or this resource marshalled
 * as XML/JSON, and sub-paths render settings pages, run an XML batch, list organization types,
 * reconfigure logging, issue a signed token for v2 clients and hand company creation to the inner
 * CreateAction. The HTML views and the CreateAction form get this instance as their model
 * (directly or under "it"), so templates call getStaty, getLicenseHelper and getUserPrincipal on
 * it. The three fields set by the full constructor are shared by every handler, including the
 * inner class. The batch endpoint checks access before it parses any XML.
 */
package cz.talretro.net.server.services;

import com.sun.jersey.api.NotFoundException;
import com.sun.jersey.api.view.ImplicitProduces;
import com.sun.jersey.api.view.Viewable;

import cz.talretro.api.AdminHelper;
import cz.talretro.api.ApiHelper;
import cz.talretro.api.BundleAccessor;
import cz.talretro.api.DataType;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.api.UnauthorizedException;
import cz.talretro.logging.LoggingConfiguratorSingleton;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.net.server.action.OwnUrlable;
import cz.talretro.net.server.cloud.InstanceNameProvider;
import cz.talretro.net.server.http.HttpParams;
import cz.talretro.net.server.http.JerseyConfig;
import cz.talretro.net.server.http.LocaleResolver;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.services.rest.batch.BatchException;
import cz.talretro.net.server.services.rest.batch.XmlBatchFormatException;
import cz.talretro.net.server.services.rest.batch.XmlBatchProcessor;
import cz.talretro.net.server.services.rest.batch.XmlBatchResultInfo;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.LicenseHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.ImportResultWriter;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.ResponseSerializer;
import cz.talretro.vo.StatInfo;
import cz.talretro.vo.TypOrgInfoWrapper;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlRootElement;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ImplicitProduces("text/html")
@XmlRootElement(name="admin")
public class AdminResource implements Documentable, OwnUrlable, ResponseSerializer {
	
	private static final Logger LOG = LoggerFactory.getLogger(AdminResource.class);
	
	public static final String RESOURCE_PATH = "/admin",
	                           RESOURCE_PATH_V2 = "/v2/admin",
	                           RESOURCE_PATH_V3 = "/v3/admin";
	
	private static final String BATCH_API_SEGMENT = "/batch";
	/**
	 * Absolute batch URL, e.g. "/admin" + "/batch" = "/admin/batch"; the handlers here map only
	 * the relative segment.
	 */
	public static final String BATCH_API_PATH = RESOURCE_PATH + BATCH_API_SEGMENT;
	
	/**
	 * Set only by the three-argument constructor; used by the batch processor and, through the
	 * outer instance, by CreateAction.
	 */
	FlexiContainer flexiContainer;
	SecurityContext securityContext;
	BundleAccessor bundleAccessor;
	
	@Override
	public String getName() {
		return "!!!"+bundleAccessor.getDialogTitle("admin.title");
	}
	
	@Override
	public String getShortName() {
		// Returns a message key, not translated text.
		return "admin.goBack";
	}

	public AdminResource(FlexiContainer fc, SecurityContext securityContext, BundleAccessor bundleAccessor) {
		this.flexiContainer = fc;
		this.securityContext = securityContext;
		this.bundleAccessor = bundleAccessor;
	}
	
	public AdminResource() {
	}
	
	@Override
	public Collection<DataType> getSupportedFormats() {
		// A new mutable list on each call, so a caller that changes it affects no other caller.
		return new ArrayList<>(Arrays.asList(DataType.xml, DataType.json));
	}

	
	public StatInfo[] getStaty() {
		return StatInfo.getStaty(bundleAccessor);
	}
	
	public LicenseHelper getLicenseHelper() {
		return CsLicenseHelper.instance(this.securityContext);
	}
	
	public TalreTroPrincipal getUserPrincipal() {
		// The security context yields null when nobody is authenticated; any principal of another
		// type fails the cast with ClassCastException.
		return (TalreTroPrincipal) this.securityContext.getUserPrincipal();
	}
	
	@Produces({MediaType.TEXT_HTML})
	@GET
	public Response getHtml() {
		// The template path is resolved by Jersey's view processing, and this resource is passed
		// as the model so the page can read its public getters.
		return Response.ok()
			.variant(JerseyConfig.HTML_TEXT_VARIANT)
			.entity(new Viewable("/cz/talretro/net/server/services/AdminResource/index",this))
		.build();
	}
	
	@GET
	public AdminResource getXML() {
		// For XML or JSON requests the resource returns itself, and the providers marshal it under
		// the "admin" root element.
		return this;
	}
	
	@Path(BATCH_API_SEGMENT)
	@PUT
	@Consumes({"application/xml","text/xml"})
	@Produces("application/xml")
	public Response processBatch(@Context HttpServletRequest request, byte[] batchXml) throws BatchException {
		// Access is checked first, so an unauthorized caller never gets its body parsed or
		// processed.
		checkBatchApiAccess(request);
		try {
			XmlBatchProcessor processor = new XmlBatchProcessor(flexiContainer);
			XmlBatchResultInfo resultInfo = processor.process(batchXml);
			return Response.ok(resultInfo).build();
		} catch (XmlBatchFormatException e) {
			// Malformed batch XML maps to 400 with a text body; e.g. message "bad tag" with no
			// cause gives "Admin Batch in wrong format: bad tag" plus a newline, and a cause, when
			// present, is appended in parentheses.
			return Response.status(Status.BAD_REQUEST)
					.entity(String.format("Admin Batch in wrong format: %s%s\n", e.getMessage(), e.getCause() != null ? String.format(" (cased by: %s)", e.getCause()) : ""))
					.build();
		} catch (final RuntimeException e) {
			// Any other runtime failure is logged with its stack trace and answered with 500 and
			// the exception's toString; a BatchException is not caught here and propagates to the
			// framework.
			var msg = String.format("Admin Batch failed: %s\n", e);
			LOG.error(msg, e);
			return Response.serverError()
					.entity(msg)
					.build();
		}
	}
	
	@Path(BATCH_API_SEGMENT)
	@POST
	@Consumes({"application/xml","text/xml"})
	@Produces("application/xml")
	public Response processBatchPost(@Context HttpServletRequest request, byte[] batchXml) throws BatchException {
		// POST delegates unchanged, so both verbs share one access check and one error mapping.
		return processBatch(request, batchXml);
	}

	/**
	 * Grants access either to a request marked as instance-admin or to an authenticated user with
	 * user info whose permissions say admin; every other case throws UnauthorizedException.
	 */
	private void checkBatchApiAccess(HttpServletRequest request) {
		// instance-level admin je oznacen atributem requestu
		if (Boolean.TRUE.equals(request.getAttribute("cz.talretro.instanceAdminAuthenticated"))) {
			return;
		}
		var user = getUserPrincipal();
		// A null principal or null user info short-circuits before getPermissions is called.
		if ((user != null) && (user.getUserInfo() != null) && user.getPermissions().isAdmin()) {
			return;
		}

		throw new UnauthorizedException("Not sufficient privileges to use the admin Batch API.");
	}

	@Path("/auth-settings")
	@GET
	@Produces({MediaType.TEXT_HTML})
	public Response getAuthSettings() {
		// Like the other settings pages, it renders a fixed view with this resource as the model;
		// the handler itself performs no access check.
		return Response.ok()
			.variant(JerseyConfig.HTML_TEXT_VARIANT)
			.entity(new Viewable("/cz/talretro/net/server/services/AdminResource/auth-settings",this))
		.build();
	}

	@Path("/server-settings")
	@GET
	@Produces({MediaType.TEXT_HTML})
	public Response getServerSettings() {
		return Response.ok()
			.variant(JerseyConfig.HTML_TEXT_VARIANT)
			.entity(new Viewable("/cz/talretro/net/server/services/AdminResource/server-settings",this))
		.build();
	}
	
	@Path("/disk-usage")
	@GET
	@Produces({MediaType.TEXT_HTML})
	public Response getDiskUsage() {
		return Response.ok()
			.variant(JerseyConfig.HTML_TEXT_VARIANT)
			.entity(new Viewable("/cz/talretro/net/server/services/AdminResource/disk-usage",this))
		.build();
	}
	
	/**
	 * Sub-resource pro zalozeni firmy.
	 */
	@Path("/zalozeni-firmy")
	public CreateAction createCompany() {
		// A new CreateAction for each request; as an inner class it reads this instance's
		// securityContext, bundleAccessor and flexiContainer.
		return new CreateAction();
	}
	
	@Path("/registration")
	public RegistrationResource getRegistration() {
		// Unlike the other handlers, registration takes its configuration from the main container,
		// not from this instance's flexiContainer.
		return new RegistrationResource(FlexiContainer.getMainComponent(ServerConfiguration.class));
	}
	
	@Path("/organization-type-list")
	@Produces({MediaType.APPLICATION_XML,MediaType.TEXT_XML,MediaType.APPLICATION_JSON,"text/javascript"})
	@GET
	public Response getOrganizationTypes(@Context final Request request, @Context final HttpHeaders httpHeaders) throws WSBusinessException {
		// The list is built for the locale resolved from the request headers and for the caller's
		// license helper, wrapped for serialization, and written as JSON or XML according to
		// getJsonOrXmlType for the request.
		final var locale = LocaleResolver.getLocale(httpHeaders);
		final var adminHelper = FlexiContainer.getMainContainer().getComponent(AdminHelper.class);
		final var infos = new TypOrgInfoWrapper(adminHelper.getTypOrgInfos(locale, getLicenseHelper()));
		String output = this.serializeResponse(infos, ImportResultWriter.getJsonOrXmlType(request));
		return Response.ok().entity(output).build();
	}
	
	@Path("/logging")
	@POST
	public Response reconfigureLogging(@FormParam("configurationFile") URL configurationFile) {
		try {
			// The singleton reconfigures logging for the whole process, not just this resource;
			// only IllegalArgumentException from it is mapped to 400, and the configuration stays
			// as it was.
			LoggingConfiguratorSingleton.getInstance().reconfigure(configurationFile);
			return Response.ok().build();
		} catch (IllegalArgumentException e) {
			LOG.warn("Unsuccessful attempt to reconfigure the logging system. Nothing changed.", e);
			return Response.status(Status.BAD_REQUEST).entity("Configuration file not accepted. It must be a local file and it must exist.").build();
		}
	}
	
	
	/**
	 * Sub-resource with a form on GET, creation on PUT and POST, and a validating HTML POST that
	 * redirects; every creation path ends in doCreateCompany.
	 */
	@XmlRootElement(name="company")
	public class CreateAction {
		/**
		 * Forhular k zalozeni firmy.
		 */
		@GET
		public Response createCompanyGUI() {
			// The form is refused with UnauthorizedException unless the caller's user info allows
			// company creation.
			TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
			// Uzivatel musi mit pravo zakladat firmy
			if( ! user.getUserInfo().isCreateCompany() ) {
				throw new UnauthorizedException("Not sufficient privileges to create company.");
			}
			
			// The keys must match the template: "it" is the outer resource, and the limits
			// 250/20/20 mirror the checks in createPostHtml, so a change on one side needs the
			// same change on the other.
			final Map<String,Object> model = new HashMap<>();
			model.put("it", AdminResource.this);
			model.put("maxlenNazev", 250);
			model.put("maxlenIc", 20);
			model.put("maxlenDic", 20);
			
			return Response.ok()
				.variant(JerseyConfig.HTML_TEXT_VARIANT)
				.entity(new Viewable("/cz/talretro/net/server/services/AdminResource/zalozeni-firmy",model))
			.build();
		}
		
		/**
		 * Zalozi firmu a vrati URL, na kterem je dostupna.
		 */
		@PUT
		public Response createPUT(final @Context HttpParams httpParams,
		                          final @Context MyUriBuilder myUriBuilder,
		                          final @Context HttpHeaders httpHeaders) {
			return createPOST(httpParams, myUriBuilder, httpHeaders);
		}
		
		/**
		 * Zalozi firmu a vrati URL, na kterem je dostupna.
		 */
		@POST
		public Response createPOST(final @Context HttpParams httpParams,
		                           final @Context MyUriBuilder myUriBuilder,
		                           final @Context HttpHeaders httpHeaders) {
			// Answers 201 Created with the new company's URI in the Location header and no body.
			return Response.created(doCreateCompany(httpParams, myUriBuilder, httpHeaders)).build();
		}
		
		/**
		 * Viz CreateAction.createPOST, ale vraci se HTTP redirectem.
		 * Tato metoda pridava validaci vstupu.
		 */
		@POST
		@Produces({MediaType.TEXT_HTML})
		public Response createPostHtml(final @Context HttpParams httpParams,
		                           final @Context MyUriBuilder myUriBuilder,
		                           final @Context HttpHeaders httpHeaders)
		{
			// Holds the first validation error; each later check runs only while it is still null,
			// so at most one message reaches the form.
			String chyba = null;
			
			String name = httpParams.getFirst("name");
			String ic = httpParams.getFirst("ic");
			String vatId = httpParams.getFirst("vatid");

			// The name is trimmed only for the emptiness test, while the 250 limit counts the
			// untrimmed length; e.g. "   " fails as missing and 251 characters fail as too long.
			if( name == null || name.trim().isEmpty() ) {
				chyba = bundleAccessor.getMessage(
						"createCompany.nazev.missing",
						"Musíte vyplnit název firmy"
					);
			} else if( name.length() > 250 ) {
				chyba = bundleAccessor.getMessage(
						"createCompany.nazev.maxlen",
						"Název firmy může mít nejvýše %d znaků",
						250
					);
			}
			
			// IČO and DIČ are optional: null skips the check, and only a length over 20 is
			// rejected.
			if( chyba == null && ic != null ) {
				if( ic.length() > 20 ) {
					chyba = bundleAccessor.getMessage(
							"createCompany.ic.maxlen",
							"IČO může mít nejvýše %d znaků",
							20
						);
				}
			}
			
			if( chyba == null && vatId != null ) {
				if( vatId.length() > 20 ) {
					chyba = bundleAccessor.getMessage(
							"createCompany.dic.maxlen",
							"DIČ může mít nejvýše %d znaků",
							20
						);
				}
			}

			if( chyba != null ) {
				// On error the form is shown again with status 200 and the submitted values, not
				// redirected.
				return zpracujChybu(chyba, httpParams);
			}

			URI newUrl = doCreateCompany(httpParams, myUriBuilder, httpHeaders);
			// 303 See Other makes the browser follow with a GET to the new company instead of
			// re-posting the form.
			return Response.seeOther(newUrl).build();
		}
		
		/**
		 * Builds the same model as createCompanyGUI, plus the error text and the submitted name,
		 * country, org-type, ic and vatid values, so the form comes back filled in.
		 */
		private Response zpracujChybu(String chyba, HttpParams httpParams) {
			final Map<String,Object> model = new HashMap<>();
			
			model.put("it", AdminResource.this);
			model.put("chyba", chyba);
			model.put("vybranyNazev", httpParams.getFirst("name"));
			model.put("vybranyStat", httpParams.getFirst("country"));
			model.put("vybranyTypOrg", httpParams.getFirst("org-type"));
			model.put("vybraneIc", httpParams.getFirst("ic"));
			model.put("vybraneVatid", httpParams.getFirst("vatid"));
			
			model.put("maxlenNazev", 250);
			model.put("maxlenIc", 20);
			model.put("maxlenDic", 20);
			
			return Response.ok()
				.variant(JerseyConfig.HTML_TEXT_VARIANT)
				.entity(new Viewable("/cz/talretro/net/server/services/AdminResource/zalozeni-firmy",model))
			.build();
		}
		
		@SuppressWarnings("unchecked")
		private URI doCreateCompany(final @Context HttpParams httpParams,
				final @Context MyUriBuilder myUriBuilder,
				final @Context HttpHeaders httpHeaders) 
		{
			// For each call, gets a CompanyCreator from this resource's container and passes it
			// the request params, URI builder and headers; the URI it returns becomes the Location
			// or redirect target in the callers.
			CompanyCreator companyCreator = flexiContainer.createComponent(CompanyCreator.class);
			return companyCreator.create(httpParams, myUriBuilder, httpHeaders);
		}
	}

	@Path("/intercom-update")
	@GET
	@Produces("application/json")
	public Response getIntercomUpdate(@Context HttpServletRequest request) {
		// Outside the v2 API the endpoint answers 404, as if it did not exist.
		if (!ApiHelper.isV2()) {
			throw new NotFoundException();
		}

		TalreTroPrincipal userPrincipal = (TalreTroPrincipal) this.securityContext.getUserPrincipal();
		// Requires an authenticated principal that has user info, because the token is built from
		// that user info.
		if (userPrincipal == null || userPrincipal.getUserInfo() == null) {
			throw new UnauthorizedException();
		}

		// On success the body is a JSON object whose only key, intercomJwt, holds the token; any
		// exception while building it is logged and becomes a JSON failure response with 500 and
		// the exception message.
		try {
			InstanceNameProvider instanceNameProvider = FlexiContainer.getMainComponent(InstanceNameProvider.class);
			IntercomHelper intercomHelper = new IntercomHelper(instanceNameProvider, request);
			String jwt = intercomHelper.getIntercomJwtExtended(userPrincipal.getUserInfo());
			JSONObject response = new JSONObject().put("intercomJwt", jwt);
			return Response.ok(response.toString()).build();
		} catch (final Exception e) {
			LOG.error("Failed to generate extended Intercom JWT", e);
			return JsonResponseFactory.failResponse(Status.INTERNAL_SERVER_ERROR, e.getMessage()).build();
		}
	}

	@Override
	public URI getOwnURI(UriInfo uriInfo) {
		// Always the unversioned /admin path, whichever alias served the request; uriInfo is
		// ignored.
		return UriBuilder.fromPath(RESOURCE_PATH).buildFromEncoded();
	}
}
