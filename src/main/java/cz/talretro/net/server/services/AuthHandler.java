/*
 * A Jetty handler wrapper that tries to authenticate each request before passing it to the wrapped
 * handler. It checks, in order, an authSessionId query parameter, an X-authSessionId header, an
 * authSessionId cookie, Basic Authorization credentials and an external callback token. On success
 * it sets a TalreTroPrincipal on the Jetty base request and stores a ServerAuthenticator through
 * PreferredAuthenticator.set. URIs under ignore prefixes skip authentication. The root path and
 * not-login prefixes are authenticated when possible but always passed on. Any other
 * unauthenticated request gets a 401 Basic challenge or a 302 redirect to a login page.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.ServerAuthConf;
import cz.talretro.client.KonektorAuthenticator;
import cz.talretro.net.connector.AuthSessionId;
import cz.talretro.net.connector.PreferredAuthenticator;
import cz.talretro.net.connector.ServerAuthenticator;
import cz.talretro.net.server.DatabaseManager;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.ResponseWithTypedError;
import cz.talretro.net.server.cloud.Cloud;
import cz.talretro.net.server.cloud.InstanceNotFoundException;
import cz.talretro.net.server.database.DefaultUserAuthenticationFacade;
import cz.talretro.net.server.database.UserAuthenticationFacade;
import cz.talretro.net.server.login.UserLoginManager;
import cz.talretro.net.server.services.data.AuthSessionInfo;
import cz.talretro.net.server.services.external.ExternalAppAuth;
import cz.talretro.net.server.services.writers.MobileDetector;
import cz.talretro.net.server.tcp.AuthSessionRegistryHolder;
import cz.talretro.service.WSNotAuthorizedException;
import cz.talretro.vo.UserInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.handler.HandlerWrapper;

public class AuthHandler extends HandlerWrapper {

	private static final Logger LOG = Logger.getLogger(AuthHandler.class);

	/**
	 * gets authentication type - html = prompt with html log in page, http =
	 * request for http authorization
	 */
	public static final String PARAM_AUTH = "auth";
	/** http auth */
	public static final String PARAM_AUTH_HTTP = "http";

	/**
	 * html=redirect html login page
	 */
	public static final String PARAM_AUTH_HTML = "html";

	/**
	 * Supplies the central user database, the server auth configuration and the authentication
	 * used for Basic credentials.
	 */
	private final DatabaseManager databaseManager;

	/**
	 * Request URIs starting with one of these skip every authentication attempt and go straight to
	 * the wrapped handler.
	 */
	private final Collection<String> prefixesToIgnore = new ArrayList<String>();

	/**
	 * Request URIs starting with one of these are still authenticated when credentials are
	 * present, but are never challenged or redirected.
	 */
	private final Collection<String> prefixesToNotLogin = new ArrayList<String>();

	/**
	 * Told about the login only on the server-auth path that names a user, and on the external
	 * token path.
	 */
	private final UserLoginManager userLoginManager;

	public AuthHandler(DatabaseManager databaseManager,
			UserLoginManager userLoginManager) {
		super();
		this.databaseManager = databaseManager;

		this.userLoginManager = userLoginManager;
	}

	public void addPrefixToNotLogin(String prefix) {
		prefixesToNotLogin.add(prefix);
	}

	public void addPrefixToIgnore(String prefix) {
		prefixesToIgnore.add(prefix);

	}

	/**
	 * Returns false at once for a null or empty id, or when the registry finds no valid session
	 * for the current instance (null when there is no instance registry). For a valid session it
	 * keeps the session alive, loads the user from the central database, sets the principal and
	 * stores the authenticator. When setCookie is true it also re-sends the id as a cookie. If the
	 * instance is not found, it writes an error response and returns false.
	 */
	private boolean checkAuthSessionId(HttpServletRequest request,
			HttpServletResponse response, String authSessionId,
			boolean setCookie) throws IOException {
		if (authSessionId != null && !authSessionId.isEmpty()) {
			AuthSessionInfo asi = AuthSessionRegistryHolder
					.getInstance()
					.isSessionValid(
							Cloud.instanceRegistry() != null ? Cloud
									.instanceRegistry().getCurrent() : null,
							AuthSessionId.valueOf(authSessionId), true);
			if (asi != null) {
				try {
					AuthSessionRegistryHolder
							.getInstance()
							.keepAlive(
									Cloud.instanceRegistry() != null ? Cloud
											.instanceRegistry().getCurrent()
											: null,
									asi.getAuthSessionId());
					ServerAuthenticator aa = new ServerAuthenticator();

					aa.setUser(asi.getUsername());

					aa.setAuthSessionId(asi.getAuthSessionId());
					UserInfo userInfo = databaseManager
							.getCentralServerDatabase().findUser(
									asi.getUsername());
					// The principal has to go on Jetty's own Request, so a wrapped request is
					// swapped for the current connection's request.
					Request base_request = (request instanceof Request) ? (Request) request
							: HttpConnection.getCurrentConnection().getRequest();
					base_request
							.setUserPrincipal(new TalreTroPrincipal(userInfo,
									null, aa.getAuthSessionId(), false, asi
											.getClientType()));
					if (setCookie) {
						response.addHeader("Set-Cookie",
								getAuthCookie(asi.getAuthSessionId()));
					}
					PreferredAuthenticator.set(aa);
					return true;
				} catch (InstanceNotFoundException e) {
					InstanceNotFoundException.sendErrorInJetty(e, request,
							response);
					return false;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	@Override
	public void handle(String target, HttpServletRequest request,
			HttpServletResponse response, int dispatch) throws IOException,
			ServletException {
		String uri = request.getRequestURI();
		boolean ignore = false;
		boolean notLogin = false;
		boolean authenticated = false;
		// Only the exact root path counts here; the prefix lists are checked afterwards.
		if (uri.equals("/")) {
			// exact match for a first scheme page
			notLogin = true;
		}

		for (String prefix : prefixesToNotLogin) {
			if (uri.startsWith(prefix)) {
				notLogin = true;
				break;
			}
		}
		// Ignore prefixes are consulted only when no not-login rule matched, so a URI matching
		// both kinds is still authenticated and never challenged.
		if (!notLogin) {
			for (String prefix : prefixesToIgnore) {
				if (uri.startsWith(prefix)) {
					ignore = true;
					break;
				}
			}
		}
		// Created lazily and shared by the Basic branch and the challenge branch, so detection
		// runs at most once per request.
		MobileDetector detector = null;
		if (!ignore) {
			if (!authenticated) {
				// An id from the parameter or header is re-sent as a cookie (setCookie true), so
				// the browser can use the session on later requests.
				String authSessionId = request.getParameter("authSessionId");
				authenticated = checkAuthSessionId(request, response,
						authSessionId, true);
			}
			if (!authenticated) {
				String authSessionId = request.getHeader("X-authSessionId");
				authenticated = checkAuthSessionId(request, response,
						authSessionId, true);
			}

			if (!authenticated && request.getCookies() != null) {
				// Cookie names are matched case-insensitively. Several matching cookies are tried
				// in turn until one holds a valid session; the cookie path passes false, since the
				// browser already has that cookie.
				for (Cookie cookie : request.getCookies()) {
					if ("authSessionId".equalsIgnoreCase(cookie.getName())) {
						String authSessionId = cookie.getValue();
						authenticated = checkAuthSessionId(request, response,
								authSessionId, false);
						if (authenticated) {
							break;
						}
					}
				}
			}

			String auth = request.getHeader("Authorization");
			String externalAppAuth = request
					.getHeader("X-FlexiBee-Callback-AuthToken");
			String prefix = "Basic ";
			// The Base64 payload is decoded as UTF-8 and split at the first colon, so a password
			// may itself contain colons. For example, "alice:pa:ss" gives the user "alice" and the
			// password "pa:ss". A payload with no colon is ignored.
			if (!authenticated && auth != null && auth.startsWith(prefix)) {
				String authInfo = auth.substring(prefix.length());
				String info = new String(
						Base64.decodeBase64(authInfo.getBytes("utf-8")),
						"utf-8");

				if (info.indexOf(':') >= 0) {
				String username = info.substring(0, info.indexOf(':'));
				String password = info.substring(info.indexOf(':') + 1);

				ServerAuthenticator aa = new ServerAuthenticator();

				aa.setUser(username);
				aa.setPassword(password);
				try {
					// test vse ustredni server / databaze
					UserInfo userInfo = null;
					boolean serverAuth = false;
					ServerAuthConf serverAuthConf = databaseManager
							.getServerConfiguration().getServerAuthConf();
					// When server-level auth accepts the credentials, the fourth argument is true
					// only if the X-...-Authorization header is absent. If that header is present,
					// it names a user to look up and act as. If it is absent, a placeholder user
					// with id 0, an empty jmeno, manage_all and license_mgmt is built, and
					// serverAuth is set for the principal.
					if (serverAuthConf != null) {
						String auth2 = request
								.getHeader("X-FlexiBee-Authorization");
						if (serverAuthConf.authenticate(username, password,
								uri, auth2 == null)) {
							aa.setServerAuth(true);
							aa.setAlreadyAuthenticated(true);
							if (auth2 != null) {
								userInfo = databaseManager
										.getCentralServerDatabase().findUser(
												auth2);
								aa.setUser(userInfo.getJmeno());
								userLoginManager.userAuthenticated(userInfo);
							}
							if (userInfo == null) {
								userInfo = new UserInfo();
								userInfo.setId(0);
								userInfo.setJmeno("");
								userInfo.setManage_all(true);
								userInfo.setLicense_mgmt(true);
								serverAuth = true;
							}
						}

					}
					// Reached when server auth is not configured or did not produce a user. A
					// WSNotAuthorizedException raised anywhere in this try block is swallowed, and
					// the request stays unauthenticated.
					if (userInfo == null) {
						UserAuthenticationFacade uif = new DefaultUserAuthenticationFacade(
								username, databaseManager
										.getCentralServerDatabase(),
								databaseManager.getDbConnConfig()
										.nameMangling());

						databaseManager.getAuthentication().authenticate(uif,
								new KonektorAuthenticator(username, password));
						userInfo = uif.getUserInfo();
					}

					if (userInfo != null) {
						Request base_request = (request instanceof Request) ? (Request) request
								: HttpConnection.getCurrentConnection()
										.getRequest();
						AuthSessionInfo.ClientType clientType = null;
						if (detector == null) {
							detector = MobileDetector.detect(request);
						}
						// Only mobile or tablet clients get a new registry session and a
						// Set-Cookie header. A tablet counts as TABLET even when also flagged
						// mobile. For other clients, clientType stays null and no session is
						// created here.
						if (detector.isMobile || detector.isTablet) {
							clientType = AuthSessionInfo.ClientType.MOBILE;
							if (detector.isTablet) {
								clientType = AuthSessionInfo.ClientType.TABLET;
							}
							AuthSessionInfo asi = new AuthSessionInfo(
									userInfo.getJmeno(), clientType);
							// Records the remote address and every X-Forwarded-for entry on the
							// session.
							asi.getAddresses().addAll(getAddresses(request));
							AuthSessionRegistryHolder.getInstance()
									.createSession(
											Cloud.instanceRegistry() != null ? Cloud
													.instanceRegistry()
													.getCurrent() : null, asi);
							response.addHeader("Set-Cookie",
									getAuthCookie(asi.getAuthSessionId()));
							aa.setAuthSessionId(asi.getAuthSessionId());
						}

						base_request.setUserPrincipal(new TalreTroPrincipal(
								userInfo, null, aa.getAuthSessionId(),
								serverAuth, clientType));
						authenticated = true;
						aa.setAlreadyAuthenticated(true);
						PreferredAuthenticator.set(aa);
					}
				} catch (WSNotAuthorizedException e) {
					// nothing
				} catch (InstanceNotFoundException e) {
					InstanceNotFoundException.sendErrorInJetty(e, request,
							response);
					return;
				}
				}

			}

			// A null result from verifyToken means the token was not accepted, and this path is
			// skipped. The principal built here uses the constructor without a client type.
			if (!authenticated && externalAppAuth != null) {
				String username = ExternalAppAuth.verifyToken(externalAppAuth);
				if (username != null) {
					try {
						ServerAuthenticator aa = new ServerAuthenticator();

						aa.setUser(username);
						aa.setExternalAppAuth(true);
						UserInfo userInfo = databaseManager
								.getCentralServerDatabase().findUser(username);
						userLoginManager.userAuthenticated(userInfo);
						Request base_request = (request instanceof Request) ? (Request) request
								: HttpConnection.getCurrentConnection()
										.getRequest();
						base_request
								.setUserPrincipal(new TalreTroPrincipal(
										userInfo, null, aa.getAuthSessionId(),
										false));
						authenticated = true;
						PreferredAuthenticator.set(aa);
					} catch (InstanceNotFoundException e) {
						InstanceNotFoundException.sendErrorInJetty(e, request,
								response);
						return;
					}
				}
			}

		}
		// Reached only for requests that are not ignored, not authenticated and not under a
		// not-login rule. An auth parameter of http or html chooses the response directly; any
		// other value falls through to the checks below.
		if (!ignore && !authenticated && !notLogin) {
			boolean isAPI = false;
			String authMethod = request.getParameter(PARAM_AUTH);
			if (authMethod != null) {
				if (PARAM_AUTH_HTTP.equalsIgnoreCase(authMethod)) {
					useHttpAuth(request, response);
					return;
				} else if (PARAM_AUTH_HTML.equalsIgnoreCase(authMethod)) {
					redirectUserToLoginForm(request, response, false);
					return;
				}
			}

			if (detector == null) {
				detector = MobileDetector.detect(request);
			}
			// Mobile and tablet clients always get the Basic challenge instead of the HTML form.
			if (detector.isMobile || detector.isTablet) {
				useHttpAuth(request, response);
				return;
			} else {
				if (DatabaseManagerFactory.instance().getVariables()
						.getWebDisableHtmlLogin()) {
					useHttpAuth(request, response);
					return;
				}
				// Paths with data-like extensions count as API calls and get a 401, unless a
				// useNewForm=true cookie is present. For example, /x/list.json gets a 401, but
				// with that cookie it is redirected to the login page instead.
				String path = request.getPathInfo();
				if (path.endsWith(".js") || path.endsWith(".xml")
						|| path.endsWith(".json") || path.endsWith(".pdf")
						|| path.endsWith(".csv") || path.endsWith(".dbf")
						|| path.endsWith(".xls")) {
					isAPI = true;
				}
				boolean useNewForm = false;
				if (request.getCookies() != null) {
					for (Cookie cookie : request.getCookies()) {
						if ("useNewForm".equalsIgnoreCase(cookie.getName())
								&& "true"
										.equalsIgnoreCase(cookie.getValue())) {
							useNewForm = true;
						}
					}
				}
				if (isAPI && !useNewForm) {
					useHttpAuth(request, response);
					return;
				} else {
					// Passes ssoEnabled true, so this redirect goes to the SSO page when the
					// configured authn type supports SSO.
					redirectUserToLoginForm(request, response, true);
					return;
				}
			}
		} else {
			// Ignored, authenticated and not-login requests all continue to the wrapped handler.
			super.handle(target, request, response, dispatch);
		}
	}

	/**
	 * Sends 401 with a Basic WWW-Authenticate challenge and marks the Jetty request handled, so
	 * the wrapped handler is not run.
	 */
	private void useHttpAuth(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// send http warning
		ResponseWithTypedError myResponse = new ResponseWithTypedError(request,
				response, null);

		myResponse.addHeader("WWW-Authenticate", "Basic realm=\"FlexiBee\"");
		myResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED,
				"Authorization required");
		Request base_request = (request instanceof Request) ? (Request) request
				: HttpConnection.getCurrentConnection().getRequest();
		base_request.setHandled(true);
	}

	/**
	 * Sends a 302 to the SSO page only when ssoEnabled is true and the authn type is SSO;
	 * otherwise it goes to the login form. The original URI and query are URL-encoded into
	 * returnUrl; for example, /a?x=1 becomes returnUrl=%2Fa%3Fx%3D1. Without SSO enabled,
	 * &auth=html is appended.
	 */
	private void redirectUserToLoginForm(HttpServletRequest request,
			HttpServletResponse response, boolean ssoEnabled)
			throws IOException {
		{
			Request base_request = (request instanceof Request) ? (Request) request
					: HttpConnection.getCurrentConnection().getRequest();
			String url;
			if (ssoEnabled
					&& DatabaseManagerFactory.instance().getVariables()
							.getAuthnType().isSsoAuthn()) {
				url = "/login-logout/sso";
			} else {
				url = "/login-logout/login-form";
			}
			ResponseWithTypedError myResponse = new ResponseWithTypedError(
					request, response, null);

			myResponse.setStatus(302);

			String origUrl = request.getRequestURI();
			if (request.getQueryString() != null) {
				origUrl += "?" + request.getQueryString();
			}
			myResponse.addHeader(
					"Location",
					url
							+ "?"
							+ "returnUrl"
							+ "="
							+ URLEncoder.encode(origUrl, "utf-8")
							+ (ssoEnabled ? ""
									: ("&" + PARAM_AUTH + "=" + PARAM_AUTH_HTML)));
			base_request.setHandled(true);
		}
	}

	/**
	 * The value has no Max-Age or Expires attribute, so browsers keep it only for the browser
	 * session. Path=/ sends it with every request to this host.
	 */
	public static String getAuthCookie(AuthSessionId authSessionId) {
		String headerCookie = "authSessionId="
				+ authSessionId.getSessionId() + "; Path=/; HttpOnly";
		return headerCookie;
	}

	/**
	 * Resolves the remote address first, then each comma-separated X-Forwarded-for entry after
	 * trimming. An entry that cannot be resolved is logged and skipped, so the result may be
	 * shorter than the number of entries, or empty.
	 */
	public static Collection<InetAddress> getAddresses(
			HttpServletRequest request) {
		List<InetAddress> addresses = new ArrayList<InetAddress>();
		try {
			addresses.addAll(Arrays.asList(InetAddress.getAllByName(request
					.getRemoteAddr())));
		} catch (UnknownHostException e) {
			LOG.error(e);
		}
		String header = request.getHeader("X-Forwarded-for");
		if (header != null) {
			for (String name : header.split(",")) {
				try {
					addresses.addAll(Arrays.asList(InetAddress.getAllByName(name
							.trim())));
				} catch (UnknownHostException e) {
					LOG.error(e);
				}
			}
		}
		return addresses;
	}
}
