/*
 * Serves the login and logout endpoints under the plain, /v2 and /v3 prefixes, along with the
 * pages and JSON calls around them. The three password login handlers (HTML form, form-encoded and
 * JSON) all pass to doLoginInternal. It authenticates through userLoginManager, may run a license
 * check, and lets a LoginMethod strategy shape the success, warning or failure response before
 * session, CSRF and refresh-token cookies are attached. The check endpoint restores a session from
 * an authSessionId, or trades a refreshToken cookie for a new session. The SSO endpoints register
 * a SAML or OpenID request in authnRegistry and finish the login when the provider answers. Return
 * URLs pass through toLocalUri before any redirect to them.
 */
package cz.talretro.net.server.services;

import com.sun.jersey.api.view.ImplicitProduces;
import com.sun.jersey.api.view.Viewable;

import cz.talretro.AppConstants;
import cz.talretro.api.AdminHelper;
import cz.talretro.api.ApiHelper;
import cz.talretro.api.DataType;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.client.KonektorAuthenticator;
import cz.talretro.client.RefreshTokenAuthenticator;
import cz.talretro.net.connector.AuthInformation;
import cz.talretro.net.connector.AuthSessionId;
import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.ClientType;
import cz.talretro.net.connector.RefreshToken;
import cz.talretro.net.server.CsrfToken;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.LangCookie;
import cz.talretro.net.server.VariableProvider;
import cz.talretro.net.server.TalreTroServer;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.net.server.action.NaviPathControllable;
import cz.talretro.net.server.action.OwnUrlable;
import cz.talretro.net.server.brotherdiscovery.BrotherDiscoveryService;
import cz.talretro.net.server.cloud.Cloud;
import cz.talretro.net.server.cloud.InstanceNameProvider;
import cz.talretro.net.server.http.JerseyConfig;
import cz.talretro.net.server.http.LocaleResolver;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.login.UserLoginManager;
import cz.talretro.net.server.services.authn.AuthnException;
import cz.talretro.net.server.services.authn.AuthnHelper;
import cz.talretro.net.server.services.authn.AuthnInvalidResponseException;
import cz.talretro.net.server.services.authn.AuthnProtocol;
import cz.talretro.net.server.services.authn.AuthnResponse;
import cz.talretro.net.server.services.authn.openid.OpenIdProtocol;
import cz.talretro.net.server.services.authn.openid.OpenIdProtocolData;
import cz.talretro.net.server.services.authn.registry.AuthnRequest;
import cz.talretro.net.server.services.authn.registry.AuthnRequestId;
import cz.talretro.net.server.services.authn.registry.AuthnRequestRegistry;
import cz.talretro.net.server.services.authn.saml.SamlProtocol;
import cz.talretro.net.server.services.authn.saml.SamlProtocolData;
import cz.talretro.net.server.services.authn.saml.SamlResponse;
import cz.talretro.net.server.services.data.AuthSessionInfo;
import cz.talretro.net.server.tcp.AuthSessionRegistry;
import cz.talretro.service.AuthnType;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.LicenseCheckerService;
import cz.talretro.service.LicenseListener;
import cz.talretro.service.WSBlockedException;
import cz.talretro.service.WSBlockedLicenseException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSNotAuthorizedException;
import cz.talretro.service.WSServerRTException;
import cz.talretro.service.WSServerStateException;
import cz.talretro.service.WSTwoPhaseDifferentTimeException;
import cz.talretro.service.WSTwoPhaseNotAuthorizedException;
import cz.talretro.service.WSWrongUserTypeException;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSUtils;
import cz.talretro.util.WSValidationUtil;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.UserInfoWithPassword;
import cz.talretro.vo.license.License;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.rmi.RemoteException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.codec.Charsets;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.bouncycastle.i18n.LocalizedException;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zpracování přihlašování a odhlašování uživatele.
 * 
 */
@ImplicitProduces(MediaType.TEXT_HTML)
public class LoginLogoutResource implements Documentable, NaviPathControllable, OwnUrlable {
	/**
	 * Shared by every instance; used for SSO failures, license-check problems and refresh-token
	 * rejections.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(LoginLogoutResource.class);
	
	/** Maximální životnost autorizačního HTTP cookie. */
	public static final int AUTH_COOKIE_MAX_AGE = 60 * 60 * 24 * 365 * 10;
	/**
	 * Query parameter that carries the page to return to after login. It is read by
	 * getReturnUrlInternal and rebuilt by getReturnUrlParameter.
	 */
	public static final String PARAM_RETURN_URL = "returnUrl"; //$NON-NLS-1$
	/**
	 * Query parameter that the HTML login failure path fills with the encoded error text, read
	 * back by getErrorString for the form.
	 */
	public static final String PARAM_ERROR = "error"; //$NON-NLS-1$

	public static final String RESOURCE_PATH    = "/login-logout"; //$NON-NLS-1$
	/**
	 * The versioned prefixes matter for cookie paths: getResourcePath picks one of these, so the
	 * refresh-token cookie is scoped to the check endpoint of the API version that set it.
	 */
	public static final String RESOURCE_PATH_V2 = "/v2" + RESOURCE_PATH; //$NON-NLS-1$
	public static final String RESOURCE_PATH_V3 = "/v3" + RESOURCE_PATH; //$NON-NLS-1$
	
	public static final String LOGIN_PATH     = "/login"; //$NON-NLS-1$
	/**
	 * Also the template name that getLoginWindow renders.
	 */
	public static final String LOGIN_URL      = RESOURCE_PATH + LOGIN_PATH;
	public static final String LOGIN_URL_V2   = RESOURCE_PATH_V2 + LOGIN_PATH;
	public static final String LOGIN_URL_V3   = RESOURCE_PATH_V3 + LOGIN_PATH;

	/**
	 * Refresh-token cookies are set with this path appended to the versioned prefix, so browsers
	 * send them only to the check endpoint.
	 */
	public static final String CHECK_PATH		= "/check"; //$NON-NLS-1$
	
	public static final String LOGOUT_PATH        = "/logout"; //$NON-NLS-1$
	public static final String LOGOUT_ABSOLUTE_PATH = RESOURCE_PATH + LOGOUT_PATH;

	public static final String LOGIN_FORM_PATH = "/login-form"; //$NON-NLS-1$
	public static final String LOGIN_FORM_URL = RESOURCE_PATH + LOGIN_FORM_PATH;

	public static final String FIRST_USER_FORM_PATH = "/first-user-form"; //$NON-NLS-1$
	public static final String FIRST_USER_FORM_URL = RESOURCE_PATH + FIRST_USER_FORM_PATH;
	public static final String FIRST_USER_PATH = "/first-user"; //$NON-NLS-1$
	public static final String FIRST_USER_URL = RESOURCE_PATH + FIRST_USER_PATH;
	
	public static final String HOWTO_PATH     = "/howto"; //$NON-NLS-1$
	public static final String HOWTO_URL      = RESOURCE_PATH + HOWTO_PATH;
	public static final String LANG_PATH      = "/lang"; //$NON-NLS-1$
	public static final String LANG_URL       = RESOURCE_PATH + LANG_PATH;
	public static final String CONNECTION_PATH = "/connection-file"; //$NON-NLS-1$
	public static final String CONNECTION_URL = RESOURCE_PATH + CONNECTION_PATH;
	public static final String SSO_LOGIN_PATH = "/sso"; //$NON-NLS-1$
	public static final String SSO_LOGIN_URL = RESOURCE_PATH + SSO_LOGIN_PATH;
	public static final String SSO_SAML_ENDPOINT_PATH = "/sso-saml"; //$NON-NLS-1$
	public static final String SSO_SAML_ENDPOINT_URL = RESOURCE_PATH + SSO_SAML_ENDPOINT_PATH;
	public static final String SSO_OPENID_ENDPOINT_PATH = "/sso-openid";
	public static final String SSO_OPENID_ENDPOINT_URL = RESOURCE_PATH + SSO_OPENID_ENDPOINT_PATH;
	/**
	 * Fallback target whenever no return URL is given or the given one is not a local path.
	 */
	public static final String START_PATH = "/start"; //$NON-NLS-1$
	private static final String REMOTE_LOGOUT_PATH = "/remote-logout"; //$NON-NLS-1$
	public static final String REMOTE_LOGOUT_ABSOLUTE_PATH = RESOURCE_PATH + REMOTE_LOGOUT_PATH;
	private static final String PREPARE_REMOTE_LOGOUT_PATH = "/prepare-remote-logout"; //$NON-NLS-1$
	public static final String PREPARE_REMOTE_LOGOUT_ABSOLUTE_PATH = RESOURCE_PATH + PREPARE_REMOTE_LOGOUT_PATH;
	
	private static final String USER_LOGOUT_PATH = "/user"; //$NON-NLS-1$
	
	public static final String USER_LOGOUT_URL = RESOURCE_PATH + USER_LOGOUT_PATH;
	public static final String USER_LOGOUT_URL_V2 = RESOURCE_PATH_V2 + USER_LOGOUT_PATH;
	public static final String USER_LOGOUT_URL_V3 = RESOURCE_PATH_V3 + USER_LOGOUT_PATH;
	
	/**
	 * Cookie name constant; nothing in this class reads or writes it.
	 */
	public static final String COOKIE_FORCE_OLD_WUI   = "forceOldWui"; //$NON-NLS-1$
	
	/**
	 * The constructor receives all the collaborators, so one instance serves one request and may
	 * read request parameters in its getters.
	 */
	private final RootResource rootResource;

	private final HttpServletRequest request;
	private final AuthnRequestRegistry authnRegistry; 
	private final InstanceNameProvider instanceNameProvider;
	private final AuthSessionRegistry authSessionRegistry;
	/**
	 * Optional component: stays null when the container has none, and getLogoutWindow checks for
	 * that before use.
	 */
	private final BrotherDiscoveryService brotherDS;

	private final CompanyManager companyManager;
	private final AdminHelper adminHelper;
	private final UserLoginManager userLoginManager;

	@Override
	public String getName() {
		// The title with a literal "!!!" prefix. getShortName returns the same string.
		return "!!!" + AppConstants.getApplicationTitle(); //$NON-NLS-1$
	}
	
	public LoginLogoutResource(RootResource rootResource, HttpServletRequest request,
			AuthnRequestRegistry authnRegistry, InstanceNameProvider instanceNameProvider,
			AuthSessionRegistry authSessionRegistry, CompanyManager companyManager,
			AdminHelper adminHelper, UserLoginManager userLoginManager) {
		this.rootResource = rootResource;
		this.request = request;
		this.authnRegistry = authnRegistry;
		this.instanceNameProvider = instanceNameProvider;
		this.authSessionRegistry = authSessionRegistry;
		this.companyManager = companyManager;
		this.adminHelper = adminHelper;
		this.userLoginManager = userLoginManager;
		// getMainComponentIfExists is used rather than getMainComponent so a server without
		// brother discovery still builds this resource.
		brotherDS = (BrotherDiscoveryService) FlexiContainer.getMainComponentIfExists(BrotherDiscoveryService.class);
	}

	/**
	 * Never returns null. The username request parameter wins, then the first cookie named
	 * username in any letter case. Otherwise, or when that cookie has a null value, it returns an
	 * empty string.
	 */
	public String getDefaultUsername() {
		String username = request.getParameter("username");

		if (username != null) {
			return username;
		}
		
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if ("username".equalsIgnoreCase(cookie.getName())) {
					if (cookie.getValue() != null) {
						return cookie.getValue();
					} else {
						return "";
					}
				}
			}
			return "";
		} else {
			return "";
		}
	}
	
	
	/**
	 * Gets whether we're running in SSO mode.
	 */
	public boolean getUseSSO() {
		// Reads the global authentication settings from the database on every call; nothing is
		// cached here.
		return getAuthGlobalInformation().useSSO;
	}
	
	/**
	 * Vrátí URL, ze které jsme sem přišli (v zakódované podobě parametru z URL)
	 */
	public String getReturnUrl() throws UnsupportedEncodingException {
		// Despite the declared exception, the value comes from getReturnUrlInternal, which has no
		// checked exception.
		return getReturnUrlInternal(true);
	}
	
	/**
	 * With encoded set, the parameter is returned exactly as read and the fallback START_PATH is
	 * URL-encoded. Without it, the parameter goes through AuthnHelper.urlDecode and the fallback
	 * is the bare "/start".
	 */
	private String getReturnUrlInternal(boolean encoded) {
		String returnUrl = request.getParameter(PARAM_RETURN_URL);
		if (returnUrl != null) {
			return encoded ? returnUrl : AuthnHelper.urlDecode(returnUrl);
		} else {
			return encoded ? AuthnHelper.urlEncode(START_PATH) : START_PATH;
		}
	}
	
	/**
	 * Always yields a server-local URI, so redirects built from it cannot leave this host.
	 */
	URI getReturnUri() {
		return toLocalUri(getReturnUrlInternal(false));
	}

	private static URI toLocalUri(String url) {
		final URI uri = URI.create(url);
		if (uri.isAbsolute() || uri.getRawAuthority() != null
				|| !url.startsWith("/") || url.startsWith("//") || url.startsWith("/\\")) {
			return URI.create(START_PATH);
		}
		return uri;
	}
	
	/**
	 * Builds "returnUrl=<value>" for appending to a query string; the value is kept in its encoded
	 * form so it can be embedded directly.
	 */
	String getReturnUrlParameter() {
		return PARAM_RETURN_URL + "=" + getReturnUrlInternal(true);
	}
	/**
	 * Zpráva o chybě při ověřování
	 */
	public String getErrorString() {
		// Null when no error parameter is present, which the login template can use to hide the
		// error box.
		String message = request.getParameter(PARAM_ERROR);
		if (message != null){
			return message;
		} else {
			return null;
		}
	}
	
	/**
	 * Both lookups go to the database through the DatabaseManagerFactory singleton.
	 */
	public AuthInformation getAuthInformation(String username) {
		return DatabaseManagerFactory.instance().getAuthInformation(username);
	}

	public AuthInformation getAuthGlobalInformation() {
		return DatabaseManagerFactory.instance().getGlobalAuthInformation();
	}

	public RootResource getRootResource() {
		return rootResource;
	}

	@Override
	public String getShortName() {
		return getName();
	}

	@Override
	public boolean shouldAddToNaviPath() {
		return true;
	}

	/**
	 * Returns this resource itself so the implicit HTML view can render it as the template model.
	 */
	@GET
	public LoginLogoutResource getXml() {
		return this;
	}
	
	@Override
	public Collection<DataType> getSupportedFormats() {
		// A fresh empty list on each call, so no data formats are offered for this resource.
		return new ArrayList<DataType>();
	}

	@Override
	public URI getOwnURI(UriInfo uriInfo) {
		// Always "/u", whatever uriInfo holds.
		return UriBuilder.fromPath("/u")
				.buildFromEncoded();
	}

	@Path(LOGIN_FORM_PATH)
	@Produces(MediaType.TEXT_HTML)
	@GET
	public Response getLoginWindow(@Context HttpServletRequest request, @Context MyUriBuilder myUriBuilder) throws Exception {
		// The checks run in a fixed order. An uninitialized server sends everyone to the
		// first-user form. A logged-in user goes straight to the return URL. Only then is the SSO
		// or HTML choice made.
		if (!adminHelper.isServerInitialized()) {
			URI res = myUriBuilder.fromPath(FIRST_USER_FORM_URL).buildFromEncoded();
			return Response.temporaryRedirect(res).build();
		}
		
		if (request.getUserPrincipal() != null) {
			final TalreTroPrincipal user = (TalreTroPrincipal) request.getUserPrincipal();
			if (user != null) {
				return Response.seeOther(getReturnUri()).build();
			}
		}
		
		// Adding auth=html to the URL forces the password form even when SSO is switched on
		// globally.
		boolean ssoDisabled = "html".equalsIgnoreCase(request.getParameter("auth"));
		if (!ssoDisabled && getUseSSO()) {
			// The return URL is carried over in encoded form so the SSO start endpoint can store
			// it with the request.
			return Response.seeOther(URI.create(SSO_LOGIN_URL + '?' + getReturnUrlParameter())).build();
		}
		else {
			return Response.ok().variant(JerseyConfig.HTML_TEXT_VARIANT).entity(
					new Viewable(LOGIN_URL, this)).build();
		}
	}
	
	/**
	 * Uses 307, which keeps the HTTP method; the first-user handlers use it to turn away requests
	 * once an admin exists.
	 */
	private Response redirectToStart(MyUriBuilder myUriBuilder) {
		LOG.debug("redirectToStart(myUriBuilder)");
		URI res = myUriBuilder.fromPath(START_PATH).buildFromEncoded();
		return Response.temporaryRedirect(res).build();
	}
	
	@GET
	@Produces(MediaType.TEXT_HTML)
	@Path(FIRST_USER_FORM_PATH)
	public Object firstUserForm(@Context MyUriBuilder myUriBuilder) throws Exception {
		if (adminHelper.isServerInitialized()) {
			return redirectToStart(myUriBuilder);
		}

		return new Viewable(FIRST_USER_URL + ".ftl", this);
	}
	
	@GET
	@Path(FIRST_USER_PATH)
	public Response firstUser(@Context MyUriBuilder myUriBuilder) throws Exception {
		if (adminHelper.isServerInitialized()) {
			return redirectToStart(myUriBuilder);
		}

		URI res = myUriBuilder.fromPath(FIRST_USER_FORM_URL).buildFromEncoded();
		return Response.temporaryRedirect(res).build();
	}
	
	@POST
	@Path(FIRST_USER_PATH)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response firstUserPost(@Context HttpHeaders httpHeaders,
			UserInfoWithPassword userInfo,
			@Context MyUriBuilder myUriBuilder) throws Exception {
		return firstUser(httpHeaders, userInfo, myUriBuilder);
	}
	
	@PUT
	@Path(FIRST_USER_PATH)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response firstUser(@Context HttpHeaders httpHeaders,
                              UserInfoWithPassword userInfo,
							  @Context MyUriBuilder myUriBuilder) throws Exception {
		return createFirstUser(userInfo, httpHeaders, myUriBuilder);
	}
	
	@PUT
	@Path(FIRST_USER_PATH)
	public Response firstUser(@Context HttpHeaders httpHeaders, @FormParam("username") String username,
			@FormParam("password") String password, @FormParam("password2") String password2,
			 @Context MyUriBuilder myUriBuilder) 
			throws Exception {
		// Form fields are packed into the same value object as the JSON variant; email stays
		// unset, so the email check is skipped for form submissions.
		UserInfoWithPassword userInfoWithPassword = new UserInfoWithPassword();
		userInfoWithPassword.setUsername(username);
		userInfoWithPassword.setPassword(password);
		userInfoWithPassword.setPassword2(password2);
		return createFirstUser(userInfoWithPassword, httpHeaders, myUriBuilder);
	}
	
	/**
	 * The username is lowercased before the duplicate check and before creation, so "Admin" and
	 * "admin" are the same account. The server-initialized check comes after the locale lookup but
	 * before any validation, so a second admin cannot be created once one exists.
	 */
	private Response createFirstUser(UserInfoWithPassword userInfoWithPassword, HttpHeaders httpHeaders, MyUriBuilder myUriBuilder) throws Exception {
		String username = userInfoWithPassword.getUsername() != null ? userInfoWithPassword.getUsername().toLowerCase() : null;
		userInfoWithPassword.setUsername(username);
		String password = userInfoWithPassword.getPassword();
		String password2 = userInfoWithPassword.getPassword2();
		String lang = LocaleResolver.getLocale(httpHeaders).getLanguage();

		if (adminHelper.isServerInitialized()) {
			return redirectToStart(myUriBuilder);
		}
		
		// Blank or missing username or password reuses the short-password message, filled with the
		// configured minimum length.
		if (username == null || username.trim().isEmpty() || password == null || password.trim().isEmpty()) {
			return JsonResponseFactory.jsonFailResponse(companyManager.getText(lang,
					"message", "uzivatelEKratkeHeslo",
					String.valueOf(companyManager.getContextFactory().getPasswordMinimumSize())))
					.build();
		} else if (!password.equals(password2) ) {
			return JsonResponseFactory.jsonFailResponse(companyManager.getText(lang,
					"message", "uzivatelENeshodnaHesla")).build();
		}

		String email = userInfoWithPassword.getEmail();
		// Email is optional; it is validated only when present and not blank.
		if (StringUtils.isNotBlank(email) && !WSValidationUtil.isValidEmail(email)) {
			return JsonResponseFactory.jsonFailResponse(companyManager.getText(lang,
					"message", "incorrectEmailType")).build();
		}

		// canUseUsername returns a message key when the name is rejected and blank text when it is
		// allowed; the key is then localized with the username as its argument.
		String errorName = adminHelper.canUseUsername(username);

		if (StringUtils.isNotBlank(errorName)) {
			return JsonResponseFactory.jsonFailResponse(companyManager.getText(lang,
					"message", errorName, username)).build();
		} else {
			try {
				int quality = DatabaseManagerFactory.instance().getAuthentication().verifyPasswordQuality(username, password, null);
				// A quality of 0 means rejected. Any other value lets creation go ahead, so the
				// admin is added only after every check has passed.
				if (quality == 0) {
					return JsonResponseFactory.jsonFailResponse(companyManager.getText(lang,
							"message", "uzivatelESlabeHeslo",
							String.valueOf(companyManager.getContextFactory().getPasswordMinimumSize())))
							.build();
				} else {				
					adminHelper.addAdminUser(userInfoWithPassword);
					javax.ws.rs.core.Cookie cookieUsername = new javax.ws.rs.core.Cookie("username", username, "/", null);
					KonektorAuthenticator authenticator = new KonektorAuthenticator(username, password);
					// The new admin is logged in at once with the same credentials, so the setup
					// page does not need a separate login.
					Authenticator auth = userLoginManager.authenticate(authenticator, ApiHelper.getWebAppClientType(request.getPathInfo()));
					// V2 clients get the full JSON login body with the session, CSRF and
					// refresh-token cookies; older clients get only the session cookie and a
					// long-lived username cookie.
					if (ApiHelper.isV2()) {
						RefreshToken refreshToken = getRefreshToken(auth.getUser());
						String refreshTokenString = refreshToken != null ? refreshToken.getFullToken() : null;
						return getSuccessResponse(auth.getAuthSessionId(), auth.getUser(), refreshTokenString, auth.getUserInfo());
					}
					final String headerCookie = AuthHandlerFilter.getAuthCookie(auth.getAuthSessionId(), request.isSecure());
					return JsonResponseFactory.jsonSuccessResponse()
							.header("Set-Cookie", headerCookie)
							.cookie(new NewCookie(cookieUsername, null, AUTH_COOKIE_MAX_AGE, false))
							.build();
				}
			} catch (LocalizedException e) {				
				// Password-quality failures that carry a localized message are returned as a JSON
				// failure rather than as a server error.
				return JsonResponseFactory.jsonFailResponse(e.getLocalizedMessage()).build();
			}
		}
	}
	
	@POST
	@Path(FIRST_USER_PATH)
	public Response firstUserPost(@Context HttpHeaders httpHeaders, @FormParam("username") String username,
			@FormParam("password") String password, @FormParam("password2") String password2,
			@Context MyUriBuilder myUriBuilder) throws Exception {
		return firstUser(httpHeaders, username, password, password2, myUriBuilder);
	}

	@Path(HOWTO_PATH)
	@Produces(MediaType.TEXT_HTML)
	@GET
	public Response getHowto(@Context HttpServletRequest request) throws UnsupportedEncodingException {
		return Response.ok().variant(JerseyConfig.HTML_TEXT_VARIANT).entity(
				new Viewable(HOWTO_URL, this)).build();
	}

	@Path(LANG_PATH)
	@Produces(MediaType.TEXT_HTML)
	@GET
	public Response getLang(@Context HttpServletRequest request, @QueryParam("lang") String lang) throws UnsupportedEncodingException {
		// The language is lowercased before the support check, so "EN" and "en" behave the same.
		// An unsupported or missing value still redirects back, just without the cookie.
		if (lang != null && LocaleResolver.isSupportedLanguage(lang.toLowerCase())) {
			lang = lang.toLowerCase();
			LangCookie langCookie = new LangCookie(lang);
			return Response.seeOther(getReturnUri()).cookie(langCookie).build();
		} else {
			return Response.seeOther(getReturnUri()).build();
		}
	}

	@Path(CONNECTION_PATH)
	@Produces("application/x-flexibee-connection")
	@GET
	public Response getConnection(@Context HttpServletRequest request, @Context SecurityContext securityContext) throws UnsupportedEncodingException {
		// The XML is built by string concatenation, so the description and host are escaped with
		// escapeXml11 below.
		String connectionXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><connection><description>";
		String name = AppConstants.getApplicationTitle();
		try {
			License license = CsLicenseHelper.instance(securityContext).getApplicationLicense();
			// Only a non-"start" license variant replaces the application title with the license
			// name. A VerificatorException, meaning no readable license, leaves the title in
			// place.
			if (!"start".equalsIgnoreCase(license.getVariant())) {
				name = CsLicenseHelper.instance(securityContext).getApplicationLicense().getName();
			}
		} catch (VerificatorException unknowLicense) {
		}
		int port;
		// In the cloud the name gets a " @ Cloud" suffix and the port is the built-in default, not
		// the configured one.
		if (Cloud.isCloud()) {
			name += " @ Cloud";
			port = ServerConfiguration.DEFAULT_SERVER_PORT;
		} else {
			port = ((ServerConfiguration) FlexiContainer.getMainComponent(ServerConfiguration.class)).getDefaultPort();
		}
		connectionXml += StringEscapeUtils.escapeXml11(name) + "</description>"
				+ "<host>" + StringEscapeUtils.escapeXml11(request.getServerName()) + "</host>"
				+ "<port>" + port + "</port></connection>";

		// Turns the name into a safe file name: spaces become underscores, then everything but
		// letters, digits, "_", "@" and "-" is dropped. For example "My Firm @ Cloud" becomes
		// "My_Firm_@_Cloud".
		final String filename = name.replace(" ", "_").replaceAll("[^0-9a-zA-Z_@-]", "");
		return Response.ok().variant(JerseyConfig.FLEXIBEE_CONNECTION_VARIANT)
				.header("Content-Disposition", "attachment; filename=\"" + filename + ".flexibee-connection\"")
				.entity(connectionXml).build();
	}

	/**
	 * Shared login path for the three login handlers. lm decides the response body, and this
	 * method then adds the cookies, except for the API client type. licenseChecked null or "false"
	 * triggers a license check.
	 */
	private Response doLoginInternal(
			final String username, final String password, final String otp, final ClientType clientType,
			final HttpHeaders httpHeaders, final String licenseChecked, final SecurityContext securityContext,
			LoginMethod lm) {
		final String lang = LocaleResolver.getLocale(httpHeaders).getLanguage();

		// Missing credentials fail before any authentication attempt, with a null error code.
		if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
			final String error = companyManager.getText(lang,
					"message", "loginDialogJmenoHesloNezadano");
			Response.ResponseBuilder rb = lm.failure(error, null);
			return rb.build();
		}
		
		try {

			// Stays 0 when the client sends no time. A present time is read as UTC and turned into
			// epoch milliseconds for the two-phase check; an unparsable value gets a 400
			// plain-text reply instead of a login failure.
			long clientTime = 0;
			try {
				LocalDateTime time = userLoginManager.parseClientTime(httpHeaders);
				if (time != null) {
					clientTime = time.toInstant(ZoneOffset.UTC).toEpochMilli();
				}
			} catch (DateTimeParseException e) {
				return Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN).entity(e.getMessage()).build();
			}

			final KonektorAuthenticator authenticator = new KonektorAuthenticator(username, password, otp, clientTime, null);
			final Authenticator auth = userLoginManager.authenticate(authenticator, clientType);
			// Starts as OK, so a skipped check or a WSBusinessException during the check lets the
			// login go through without a warning.
			LicenseCheckStatus status = LicenseCheckStatus.ok();
			
			try {
				if (licenseChecked == null || "false".equals(licenseChecked)) {
					status = doLicenseCheck(httpHeaders, auth, securityContext); 
				}
			} catch (WSBusinessException e) {
				LOG.warn(e.getMessage(), e);
			}
			
			// A blocked license stops the login after authentication has succeeded; the status
			// name becomes the failure code.
			if (status.getCheckStatus().isBlocked()) {
				return lm.failure(status.getMessage(), status.getCheckStatus().name()).build();
			}
			
			// The refresh token is generated from the submitted username, not from auth.getUser().
			auth.setRefreshToken(getRefreshToken(username));

			// Any status that is neither OK nor blocked produces a warning response; the session
			// cookies are still set for it below.
			final Response.ResponseBuilder res = status.getCheckStatus().isOk()
					? lm.success(auth)
					: lm.warning(auth, status);
			
			// Pure API clients get the body alone, with no cookies at all.
			if (clientType == ClientType.API) {				
				return res.build();
			}

			// Legacy web clients also get long-lived username and useNewForm cookies; these are
			// not HttpOnly.
			if (clientType.isLegacyWebUI()) {
				javax.ws.rs.core.Cookie cookieUsername = new javax.ws.rs.core.Cookie("username", auth.getUser(), "/", null);
				javax.ws.rs.core.Cookie cookieUseNewForm = new javax.ws.rs.core.Cookie("useNewForm", "true", "/", null);
				res.cookie(new NewCookie(cookieUsername, null, AUTH_COOKIE_MAX_AGE, false));
				res.cookie(new NewCookie(cookieUseNewForm, null, AUTH_COOKIE_MAX_AGE, false));
			}

			final String refreshTokenString = auth.getRefreshToken() != null ? auth.getRefreshToken().getFullToken() : null;
			return getResponseWithCookies(res, auth.getAuthSessionId(), refreshTokenString);
		} catch (WSBlockedException e) {
			String msg = e.getMessage();
			final String error = companyManager.getText(lang,
					"message", "loginDialogBlokovanyUzivatel");

			return lm.failure(error + (msg != null ? ": " + msg : ""), null).build();
		} catch (WSWrongUserTypeException e) {
			final String error = companyManager.getText(lang,
					"message", "centServerNotApplicationUser", e.getUserType());

			return lm.failure(error, null).build();

		} catch (WSTwoPhaseDifferentTimeException e) {
			final String error = companyManager.getText(lang,
					"message", "twoPhaseAuthUnavailableWrongTime");

			// Both two-phase failures share one code, so clients can tell "ask for the code" apart
			// from a plain bad password.
			return lm.failure(error, "2FA verification code required").build();	
		} catch (WSTwoPhaseNotAuthorizedException e) {
			final String error = companyManager.getText(lang,
					"message", "twoPhaseAuthWrongCode");
			return lm.failure(error, "2FA verification code required").build();	
		} catch (WSNotAuthorizedException e) {
			final String error = companyManager.getText(lang,
					"message", "loginDialogNeplatneJmenoNeboHeslo");
			return lm.failure(error, "Authorization required").build();
		} catch (WSServerStateException e) {
			final String error = companyManager.getText(lang,
					"message", "loginDialogChybaDatabaze", e.getState());
			return lm.failure(error, "Database upgrade required").build();
		}
	}

	/**
	 * V3 is tested before V2, so a request seen as both gets the /v3 prefix. The result sets the
	 * refresh-token cookie path, both when it is set and when it is cleared.
	 */
	private static String getResourcePath() {
		if (ApiHelper.isV3()) {
			return LoginLogoutResource.RESOURCE_PATH_V3;
		}
		if (ApiHelper.isV2()) {
			return LoginLogoutResource.RESOURCE_PATH_V2;
		}
		return LoginLogoutResource.RESOURCE_PATH;
	}

	/**
	 * Runs the license check only when the new session is present in authSessionRegistry; without
	 * it the result is plain OK.
	 */
	private LicenseCheckStatus doLicenseCheck(HttpHeaders headers, Authenticator auth, SecurityContext securityContext) throws WSBusinessException, WSBlockedLicenseException {
		LicenseCheckerService checkerService = (LicenseCheckerService) FlexiContainer.getMainComponent(LicenseCheckerService.class);							
		AuthSessionInfo asi = authSessionRegistry.getSession(auth.getAuthSessionId());
		if (asi != null) {									
			String lang = LocaleResolver.getLocale(headers).getLanguage();	
			LicenseListener listener = checkerService.doLicenseCheck(securityContext, lang, auth.getUserInfo());
			return LicenseCheckStatus.from(listener.getCheckStatus(), listener.getMessage());
		}	
		return LicenseCheckStatus.ok();
	}

	@GET
	@Path(CHECK_PATH)
	@Produces(MediaType.APPLICATION_JSON)
	public Object check(@Context HttpHeaders httpHeaders) throws Exception {
		try {
			if (!adminHelper.isServerInitialized()) {
				return JsonResponseFactory.jsonFailResponse("Not initialized.").status(Response.Status.PRECONDITION_FAILED).build();
			}

			// The query parameter takes precedence over the cookie of the same name.
			String sessionId = request.getParameter("authSessionId");
			if (sessionId == null) {
				javax.ws.rs.core.Cookie authSessionIdCookie = httpHeaders.getCookies().get("authSessionId");	
				sessionId = (authSessionIdCookie != null) ? authSessionIdCookie.getValue() : null;
			}
			if (sessionId != null) {
				try {
					AuthSessionId authSessionId = AuthSessionId.valueOf(sessionId);
					// Only a validated, non-obsolete session counts. Any exception in parsing or
					// validation, or in reading the principal, falls through to the refresh-token
					// path.
					AuthSessionInfo asi = authSessionRegistry.validate(authSessionId);
					if (asi != null && !asi.isObsolete()) {
						final TalreTroPrincipal userPrincipal = (TalreTroPrincipal) getRootResource().getSecurityContext().getUserPrincipal();
						// A null refresh token here means no refresh-token cookie is rewritten;
						// the existing one stays in the browser.
						return getSuccessResponse(asi.getAuthSessionId(), asi.getUsername(), null, userPrincipal.getUserInfo());
					}
				} catch (Exception e) {
					// nic, jedeme dal
				}
			}
			
			final javax.ws.rs.core.Cookie cookieRefreshToken = httpHeaders.getCookies().get("refreshToken");
			if (cookieRefreshToken == null) {
				return JsonResponseFactory.jsonFailResponse("No refreshToken.").status(Response.Status.UNAUTHORIZED).build();
			}

			RefreshToken oldRefreshToken;
			try {
				final String tokenFromCookie = cookieRefreshToken.getValue();
				// A malformed cookie value gives the same 401 as a rejected token, so callers
				// cannot tell the two apart.
				oldRefreshToken = RefreshToken.fromFullToken(tokenFromCookie);
			} catch (IllegalArgumentException e) {
				return getInvalidTokenResponse();
			}

			KonektorAuthenticator authenticator = new RefreshTokenAuthenticator(oldRefreshToken);

			Authenticator auth;
			try {
				ClientType webAppClientType = ApiHelper.getWebAppClientType(request.getPathInfo());
				auth = userLoginManager.authenticate(authenticator, webAppClientType);
			} catch (WSNotAuthorizedException e) {
				LOG.debug("Refresh token check failed: {}", e.getMessage());
				return getInvalidTokenResponse();
			}

			RefreshToken newRefreshToken = getRefreshToken(auth.getUser());
			// If no new token is generated, the old one is sent back, so the cookie is refreshed
			// with its previous value and a new max age.
			final String refreshTokenString = newRefreshToken == null ? oldRefreshToken.getFullToken() : newRefreshToken.getFullToken();
			return getSuccessResponse(auth.getAuthSessionId(), auth.getUser(), refreshTokenString, auth.getUserInfo());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	private Response getInvalidTokenResponse() {
		return JsonResponseFactory.jsonFailResponse("Invalid refreshToken.").status(Response.Status.UNAUTHORIZED).build();
	}

	/**
	 * Builds the JSON login body and then adds the session, CSRF and optional refresh-token
	 * cookies; used by check and by the first-user V2 path.
	 */
	private Response getSuccessResponse(AuthSessionId authSessionId, String userName, String refreshToken, UserInfo userInfo) throws Exception {
		Response.ResponseBuilder res = getLoginResponse(authSessionId, userName, refreshToken, userInfo);
		return getResponseWithCookies(res, authSessionId, refreshToken);
	}

	protected Response.ResponseBuilder getLoginResponse(AuthSessionId authSessionId, String userName, String refreshToken, UserInfo userInfo) throws Exception {
		return getLoginResponse(authSessionId, userName, refreshToken, null, userInfo);
	}
	
	/**
	 * The JSON body always has authSessionId and csrfToken. refreshToken is added only when
	 * non-null. V2 adds the user hash and, when one is produced, a JWT. A non-null status adds a
	 * "warnings" object with status and reason.
	 */
	protected Response.ResponseBuilder getLoginResponse(AuthSessionId authSessionId, String userName, String refreshToken, LicenseCheckStatus status, UserInfo userInfo) throws Exception {
		final String csrfToken = CsrfToken.get(request, null);

		JSONObject response = new JSONObject();
		response.put("authSessionId", authSessionId.getSessionId());
		if (refreshToken != null) {
			response.put("refreshToken", refreshToken);
		}
		response.put("csrfToken", csrfToken);
		if (ApiHelper.isV2()) {
			response.put("intercomUserHash", getIntercomHash(userName));
			IntercomHelper intercomHelper = new IntercomHelper(instanceNameProvider, request);
			String intercomJwt = intercomHelper.getIntercomJwt(userInfo);
			if (intercomJwt != null) {
				response.put("intercomJwt", intercomJwt);
			}
		}
		
		if (status != null) {		
			JSONObject errors = new JSONObject();
			errors.put("status", status.getCheckStatus());
			errors.put("reason", status.getMessage());
			response.put("warnings", errors);
		}

		return JsonResponseFactory.jsonSuccessResponse(response);
	}
	
	/**
	 * HMAC-SHA256 over "<licenseId>:<userName>" with the configured key, returned as 64 lowercase
	 * hex characters (32 bytes). The same user on another license gets a different hash.
	 */
	private String getIntercomHash(String userName) throws Exception {
		License license = CsLicenseHelper.instance(getRootResource().getSecurityContext()).getApplicationLicense();
		String userId = license.getId() + ":" + userName;
		String intercomKey = AppConstants.getIntercomKey();

		final String algorithm = "HmacSHA256";
		Mac hmacSHA256 = Mac.getInstance(algorithm);
		hmacSHA256.init(new SecretKeySpec(intercomKey.getBytes(Charsets.UTF_8), algorithm));
		return Hex.encodeHexString(hmacSHA256.doFinal(userId.getBytes(Charsets.UTF_8)));
	}

	private RefreshToken getRefreshToken(String username) throws WSServerStateException {
		return userLoginManager.generateRefreshToken(username);
	}

	/**
	 * Each header call adds a separate Set-Cookie header. HttpOnly and SameSite=Lax are appended
	 * to the cookie text by hand. The Secure flag follows whether this request came over HTTPS.
	 */
	private Response getResponseWithCookies(Response.ResponseBuilder responseBuilder, AuthSessionId authSessionId, String refreshToken) throws WSServerStateException {
		final boolean secure = request.isSecure();
		final String csrfToken = CsrfToken.get(request, null);

		final NewCookie csrfCookie = new NewCookie("CSRF-Token", csrfToken, "/", null, null, AUTH_COOKIE_MAX_AGE, secure);

		responseBuilder
			.header("Set-Cookie", AuthHandlerFilter.getAuthCookie(authSessionId, secure))
			.header("Set-Cookie", csrfCookie + "; HttpOnly; SameSite=Lax");
		if (refreshToken != null) {
			// Scoped to the versioned check path, e.g. "/v2/login-logout/check", so the browser
			// sends the refresh token only to that endpoint.
			NewCookie refreshTokenCookie = new NewCookie("refreshToken", refreshToken, getResourcePath() + CHECK_PATH, null, null, AUTH_COOKIE_MAX_AGE, secure);
			responseBuilder.header("Set-Cookie", refreshTokenCookie + "; HttpOnly; SameSite=Lax");
		}
		return responseBuilder.build();
	}

	/**
	 * Each cookie is overwritten with a null value and max age 0. Names and paths match the ones
	 * set at login, because a browser deletes a cookie only when the path matches. The
	 * refresh-token path comes from the API version of the current request.
	 */
	private static Response getResponseWithClearedCookies(Response.ResponseBuilder responseBuilder) {
		NewCookie authCookie = new NewCookie("authSessionId", null, "/", null, null, 0, false);
		NewCookie csrfCookie = new NewCookie("CSRF-Token", null, "/", null, null, 0, false);
		NewCookie refreshTokenCookie = new NewCookie("refreshToken", null, getResourcePath() + CHECK_PATH, null, null, 0, false);

		return responseBuilder
			.header("Set-Cookie", authCookie + "; HttpOnly")
			.header("Set-Cookie", csrfCookie + "; HttpOnly")
			.header("Set-Cookie", refreshTokenCookie + "; HttpOnly")
			.build();
	}

	/**
	 * Public helper that lets other resources end a response with or without clearing the login
	 * cookies.
	 */
	public static Response getResponse(Response.ResponseBuilder response, final boolean clearAuthCookies) {
		return clearAuthCookies ? getResponseWithClearedCookies(response) : response.build();
	}

	/**
	 * Metoda provede přihlášení uživatele
	 */
	@Path(LOGIN_PATH)
	@Produces(MediaType.TEXT_HTML)
	@POST
	public Object doLoginHtml(@Context final SecurityContext securityContext,
							  @Context final HttpHeaders httpHeaders,
							  @FormParam("username") final String username,
							  @FormParam("password") final String password,
							  @FormParam("otp") final String otp,
							  @FormParam("licenseChecked") final String licenseChecked) {
		// HTML login: every outcome is a 303 redirect. Success goes to the return URL. Failure and
		// warning go back to the form with the return URL and an error or warning parameter. On a
		// warning the session cookies are still set by doLoginInternal.
		return doLoginInternal(username, password, otp, ClientType.WEB, httpHeaders, licenseChecked, securityContext, new LoginMethod() {

			@Override
			public Response.ResponseBuilder success(Authenticator auth) {
				return Response.seeOther(getReturnUri());
			}

			@Override
			public Response.ResponseBuilder failure(final String error, final String code) {
				String url = LoginLogoutResource.LOGIN_FORM_URL + "?" + getReturnUrlParameter()
						+ "&" + LoginLogoutResource.PARAM_ERROR + "=" + AuthnHelper.urlEncode(error);

				return Response.seeOther(URI.create(url));
			}

			@Override
			public Response.ResponseBuilder warning(Authenticator auth, LicenseCheckStatus status) {
				String url = LoginLogoutResource.LOGIN_FORM_URL + "?" + getReturnUrlParameter()
						+ "&warning=" + AuthnHelper.urlEncode(status.getMessage());

				return Response.seeOther(URI.create(url));
			}
		});
	}
	
	

	@Path(LOGIN_PATH)
	@Produces(MediaType.TEXT_HTML)
	@GET
	public Response getLoginHtml() {
		// A GET on the login path never logs in; it just sends the browser to the form.
		return Response.seeOther(URI.create(LOGIN_FORM_URL)).build();
	}

	@POST
	@Path(LOGIN_PATH)
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Object doLoginApi(@Context final SecurityContext securityContext,
							 @Context final HttpHeaders httpHeaders,
							 final JsonCreds creds) {

		// licenseChecked is passed as null, so the license check always runs for JSON logins. V1
		// JSON clients count as API and get no cookies.
		final ClientType clientType = ApiHelper.isV2() ? ClientType.FLEXI : ClientType.API;
		return doLoginInternal(creds.getUsername(), creds.getPassword(), creds.getOtp(), clientType, httpHeaders, null, securityContext, getLoginMethodJson());
	}

	@POST
	@Path(LOGIN_PATH)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	public Object doLogin(@Context final SecurityContext securityContext,
						  @Context final HttpHeaders httpHeaders,
						  @FormParam("username") final String username,
						  @FormParam("password") final String password,
						  @FormParam("otp") final String otp,
						  @FormParam("licenseChecked") final String licenseChecked) {

		// The client type follows the request path, so form-encoded logins can be web or another
		// web-app type; unlike the JSON variant, they honour the licenseChecked flag.
		final ClientType clientType = ApiHelper.getWebAppClientType(request.getPathInfo());
		return doLoginInternal(username, password, otp, clientType, httpHeaders, licenseChecked, securityContext, getLoginMethodJson());
	}
	
	/**
	 * JSON strategy: warning reuses success with the license status, so it is a success body with
	 * a "warnings" object. Failure carries the error and code. Checked exceptions while building
	 * the body become RuntimeExceptions.
	 */
	private LoginMethod getLoginMethodJson() {
		return new LoginMethod() {

			@Override
			public Response.ResponseBuilder success(Authenticator auth) {
				return success(auth, null);
			}

			private Response.ResponseBuilder success(Authenticator auth, LicenseCheckStatus status) {
				try {
					final String refreshTokenString = auth.getRefreshToken() != null ? auth.getRefreshToken().getFullToken() : null;
					return getLoginResponse(auth.getAuthSessionId(), auth.getUser(), refreshTokenString, status, auth.getUserInfo());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public Response.ResponseBuilder failure(final String error, final String code) {
				return JsonResponseFactory.jsonFailResponse(error, code);
			}

			@Override
			public Response.ResponseBuilder warning(Authenticator auth, LicenseCheckStatus status) {
				return success(auth, status);
			}
		};
	}

	@GET
	@Path("/session-keep-alive")
	public Response getSessionKeepAlive(@Context SecurityContext securityContext) throws RemoteException, WSNotAuthorizedException, WSServerStateException {
		return sessionKeepAlive(this.authSessionRegistry, securityContext);
	}

	/**
	 * Static entry point for callers without an instance; it takes the registry from the container
	 * instead of the injected field.
	 */
	public static Response sessionKeepAlive(SecurityContext securityContext) {
		return sessionKeepAlive((AuthSessionRegistry) FlexiContainer.getMainComponent(AuthSessionRegistry.class), securityContext);
	}

	/**
	 * keepAlive returns null when no session matches the principal, which gives a JSON failure.
	 * Otherwise the reply reports whether the session is obsolete or logged out, so a client can
	 * react without a separate check.
	 */
	private static Response sessionKeepAlive(AuthSessionRegistry sessionRegistry, SecurityContext securityContext) {
		AuthSessionInfo asi = sessionRegistry.keepAlive((TalreTroPrincipal) securityContext.getUserPrincipal());
		if (asi == null) {
			return JsonResponseFactory.jsonFailResponse("Authentization not found").build();
		} else {
			try {
				JSONObject jo = new JSONObject();
				jo.put("obsolete", asi.isObsolete());
				jo.put("loggedOut", asi.isLoggedOut());
				return JsonResponseFactory.jsonSuccessResponse(jo).build();
			} catch (JSONException e) {
				// should not happen
				throw new RuntimeException(e);
			}
		}
	}

	@POST
	@Path(USER_LOGOUT_PATH + "/{username}/logout")
	public Response getLogoutUser(@Context SecurityContext securityContext, 
			@HeaderParam(HttpHeaders.ACCEPT) String accept, 
			@Context MyUriBuilder myUriBuilder,
			@PathParam("username") final String username) {	 
		// Delegates to RootResource with fixed flag values; only the security context, Accept
		// header, URI builder and path username vary.
		return getRootResource().getLogoutUser(securityContext, accept, myUriBuilder, username, null, null, true, false, null);
	}

	@Path(LOGOUT_PATH)
	@Produces(MediaType.TEXT_HTML)
	@GET
	public Response getLogoutWindow(@Context SecurityContext securityContext) {
		if (securityContext.getUserPrincipal() != null) {
			final TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
			if (user != null) {
				final AuthSessionId auth = user.getAuthSessionId();
				if (auth != null) {
					final String instanceId = instanceNameProvider.getCurrent();
					companyManager.disposeUserContexts(instanceId, user.getName());
					if (brotherDS != null) {
						brotherDS.getProxyBrothers().disposeUserContext(instanceId, null, user.getName());
					}
					authSessionRegistry.disposeSession(instanceId, auth);
					userLoginManager.clearRefreshToken(user.getName());
				}
			}
		}
		return getResponseWithClearedCookies(Response.seeOther(UriBuilder.fromPath("/").buildFromEncoded()));
	}
	
	@Path(SSO_LOGIN_PATH)
	@Produces(MediaType.TEXT_HTML)
	@GET
	public Response startSsoAuthentication(@Context UriInfo uriInfo, @Context HttpHeaders httpHeaders,
			@QueryParam(PARAM_RETURN_URL) String returnUrl) {
		AuthnRequest<?> req = null;
		try {
			final VariableProvider dbVarsProvider = DatabaseManagerFactory.instance().getVariables();
			final AuthnType authnType = dbVarsProvider.getAuthnType();
			if (!authnType.isSsoAuthn()) {
				throw new AuthnException(
						"Current server authorization settings does not enable SSO authentication");
			}
			final URI ssoReqURI;
			switch (authnType.getSsoProtocol()) {
				case SAML: {
					final SamlProtocolData samlData = SamlProtocol.getProtocolData(authnType,
							dbVarsProvider.getServiceProviderID(), dbVarsProvider.getSSOLoginURL(),
							dbVarsProvider.getSsoCertFingerprint());
					req = authnRegistry.createSamlRequest(uriInfo, httpHeaders, returnUrl, samlData);
					// The raw AuthnRequest casts fit the request to the protocol helper's expected
					// generic type.
					ssoReqURI = SamlProtocol.authnRequestXML((AuthnRequest) req);
					break;
				}
				case OPENID: {
					String idpNameOrUrl = OpenIdProtocol.getEndpointUrl(authnType, dbVarsProvider.getSSOLoginURL());
					req = authnRegistry.createOpenIdRequest(request, returnUrl, idpNameOrUrl);
					ssoReqURI = OpenIdProtocol.authnRequest((AuthnRequest) req);
					break;
				}
				default: {
					throw new AuthnException("Unknown " + AuthnProtocol.class.getSimpleName() + " value="
							+ authnType.getSsoProtocol());
				}
			}
			return Response.temporaryRedirect(ssoReqURI).variant(JerseyConfig.HTML_TEXT_VARIANT).build();
		} catch (Exception e) {
			LOG.error("SSO request creation failed", e);
			// A request registered before the failure is removed so it cannot be completed later;
			// the original exception is then rethrown, and checked ones are wrapped.
			if (req != null) {
				authnRegistry.destroyRequest(req);
			}
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new RuntimeException(e);
		}
	}
	
	@Path(SSO_SAML_ENDPOINT_PATH)
	@Produces(MediaType.TEXT_HTML)
	@POST
	public Response doSsoLoginSaml(@Context MyUriBuilder myUriBuilder,
			@FormParam("SAMLResponse") final String samlRespParam,
			@FormParam("RelayState") final String requestIdParam) {
		// The arrival time is taken before any parsing, so the validity-window check in
		// validateResponse is not affected by processing time.
		final Instant responseInstant = Instant.now();
		try {
			// RelayState carries the id of the request that startSsoAuthentication registered; the
			// SAML response is validated against that stored request.
			AuthnRequest<SamlProtocolData> req = authnRegistry.removeRequest(
					AuthnProtocol.SAML, new AuthnRequestId(requestIdParam), true);
			SamlResponse samlResp = SamlProtocol.processResponse(samlRespParam);		
			return doSsoLogin(req, SamlProtocol.validateResponse(req, samlResp, responseInstant));
		} catch (AuthnInvalidResponseException e) {
			throw new RuntimeException("SSO/SAML invalid response", e);
		} catch (AuthnException e) {
			throw new RuntimeException("SSO/SAML response processing failed", e);
		}
	}

	@Path(SSO_OPENID_ENDPOINT_PATH)
	@Produces(MediaType.TEXT_HTML)
	@GET
	public Response doSsoLoginOpenId(@Context MyUriBuilder myUriBuilder) {
		try {
			// The request id is taken from the OpenID response parameters; the matching stored
			// request is then taken from the registry and used to validate the response.
			AuthnRequestId requestIdParam = OpenIdProtocol.getRequestIdFromResponse(request);
			AuthnRequest<OpenIdProtocolData> req = authnRegistry.removeRequest(
					AuthnProtocol.OPENID, requestIdParam, true);
			return doSsoLogin(req, OpenIdProtocol.validateResponse(request, req));
		} catch (AuthnInvalidResponseException e) {
			throw new RuntimeException("SSO/OpenID invalid response", e);
		} catch (AuthnException e) {
			throw new RuntimeException("SSO/OpenID response processing failed", e);
		}
	}

	/**
	 * Logs in the user identified by the validated SSO response. An id with no matching local user
	 * gets the dedicated unknown-user response rather than an error. On success the session and
	 * username cookies are set and the browser is sent to the stored return URL, limited to local
	 * paths.
	 */
	private Response doSsoLogin(AuthnRequest<?> req, AuthnResponse resp) throws AuthnException {
		Authenticator auth;
		try {
			auth = userLoginManager.authenticateSSO(resp.getAuthorizationUID(), 
			        ApiHelper.getWebAppClientType(request.getPathInfo()));
		} catch (WSNotAuthorizedException e) {
			return AuthnHelper.createUnknownSsoUserResponse(resp.getAuthorizationUID());
		}

		final String headerCookie = AuthHandlerFilter.getAuthCookie(auth.getAuthSessionId(), request.isSecure());
		javax.ws.rs.core.Cookie cookieUsername = new javax.ws.rs.core.Cookie("username", auth.getUser(), "/", null);
		return Response.seeOther(toLocalUri(req.getReturnUrl()))
					.header("Set-Cookie", headerCookie)
					.cookie(new NewCookie(cookieUsername, null, AUTH_COOKIE_MAX_AGE, false))
					.variant(JerseyConfig.HTML_TEXT_VARIANT).build();
	}
	
	@GET
	@Path(REMOTE_LOGOUT_PATH)
	@Produces(MediaType.TEXT_HTML)
	public Response getRemoteLogoutWindow(@Context HttpServletRequest request, @QueryParam(PARAM_RETURN_URL) String returnUrl) throws UnsupportedEncodingException {
		if (request.getUserPrincipal() != null) {
			final TalreTroPrincipal user = (TalreTroPrincipal) request.getUserPrincipal();
			if (user != null) {
				final AuthSessionInfo asi = authSessionRegistry.getSession(user.getAuthSessionId());
				if (asi != null && !asi.isObsolete() && !asi.isLoggedOut()) {
					return Response.seeOther(getReturnUri()).build();
				}
			}
		}
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("it", this);
		model.put(PARAM_RETURN_URL, returnUrl);

		return Response.ok().variant(JerseyConfig.HTML_TEXT_VARIANT).entity(
				new Viewable(REMOTE_LOGOUT_ABSOLUTE_PATH, model)).build();
	}
	
	@POST
	@Path(REMOTE_LOGOUT_PATH)
	@Produces(MediaType.TEXT_HTML)
	public Response doRemoteLogout(@Context HttpServletRequest request) throws UnsupportedEncodingException, WSNotAuthorizedException {
		final TalreTroPrincipal user = (TalreTroPrincipal) request.getUserPrincipal(); 
		final AuthSessionInfo asi = user != null ? authSessionRegistry.getSession(user.getAuthSessionId()) : null;
		// A missing principal and an unknown session are both refused the same way.
		if (asi == null) {
			throw new WSNotAuthorizedException();
		}
		try {
			// Lets the caller's session take over from the user's other sessions for the license
			// group. A license verification problem is logged and rethrown as a server runtime
			// error.
			this.authSessionRegistry.takeOverOtherSessionsIfNamedUsers(asi.getAuthSessionId(), user.getUserInfo().getLicenseGroup());
			return Response.seeOther(getReturnUri()).build();
		} catch (VerificatorException e) {
			final String msg = String.format("Problem with license: %s", e.getLocalizedMessage());
			LOG.error(msg, e);
			throw new WSServerRTException(msg, e);
		}
	}
	
	@POST
	@Path(PREPARE_REMOTE_LOGOUT_PATH)
	@Produces(MediaType.APPLICATION_JSON)
	public Response prepareRemoteLogout(@Context HttpServletRequest request) throws WSNotAuthorizedException, JSONException {
		final TalreTroPrincipal user = (TalreTroPrincipal) request.getUserPrincipal(); 
		final AuthSessionInfo asi = user != null ? authSessionRegistry.getSession(user.getAuthSessionId()) : null;
		if (asi == null) {
			throw new WSNotAuthorizedException();
		}
		final JSONObject jo = new JSONObject();
		jo.put("id", asi.getAuthSessionId().getShortId());
		jo.put("recoveryTime", WSUtils.isSnapshotVersion(TalreTroServer.getVersion()) ? 500 : 5000);
		return JsonResponseFactory.jsonSuccessResponse(jo).build();
	}
	
	@Path("/license-check")
	@Produces(MediaType.TEXT_HTML)
	@GET
	public Object getLicenseCheck() {
		Map<String, Object> model = new HashMap<String, Object>();
		// Renders the license-check template with an empty model.
		return Response.ok().entity(new Viewable(RESOURCE_PATH + "/license-check", model)).build();
	}

	/** Zeptej se, jestli ukazovat varovani o beznim provozu na TEST/ALFA verzi. */
	public boolean getShowVersionWarning() {
		// vrati TRUE tehdy, pokud se jedna o verzi SNAPSHOT anebo ALFA a nespusteno ve vyvojovem rezimu
		final boolean serverJeSnapshotNeboAlfa = TalreTroServer.isSnapshotOrAlphaVersion();
		// Any value of TALRETRO_FAST_RELOAD, even an empty one, counts as development mode and
		// hides the warning.
		final boolean vyvoj = System.getenv("TALRETRO_FAST_RELOAD") != null;
		// For example a snapshot build started with TALRETRO_FAST_RELOAD set gives false; the same
		// build without the variable gives true.
		final boolean showVersionWarning = serverJeSnapshotNeboAlfa && !vyvoj;
		
		return showVersionWarning;
	}
	
	/**
	 * Fixed Czech text with the application title inserted; it is used when the template has no
	 * other warning text.
	 */
	public String getDefaultVersionWarning() {
		return "Spustili jste testovací verzi, při jejím použití může dojít k nevratnému poškození dat.\n"
				+"Tato verze je určena pro ověření nových funkcí " + AppConstants.getApplicationTitle() + "\n"
				+"a nesmí být použita v produkčním prostředí, proto vždy pracujte pouze s kopií dat.";
	}
	
	/**
	 * Strategy that doLoginInternal calls to build the response body for each outcome.
	 * Implementations return builders, not responses, so that doLoginInternal can still add
	 * cookies before build. The code argument of failure may be null.
	 */
	private interface LoginMethod {
		Response.ResponseBuilder success(Authenticator auth);
		Response.ResponseBuilder failure(final String error, final String code);
		Response.ResponseBuilder warning(Authenticator auth, LicenseCheckStatus status);
	}

}
