/*
 * Routes and serves the root of the HTTP API. One @Singleton instance handles every request, so
 * its fields hold only shared components taken from FlexiContainer; per-request choices are passed
 * to the rest of the code through ApiHelper flags. Most paths are sub-resource locators that build
 * the resource for users, groups, companies, licenses, admin or cloud pools, and the /v2 and /v3
 * variants set API flags before delegating to the unversioned locator. The status endpoints report
 * server health, sessions, thread pools, connection pools and web hooks; when brotherDS is present
 * they combine this node's data with data fetched through brother proxies. The /flexi and /app
 * paths serve the single-page web client: query parameters become cookies through a redirect, a
 * frontend version is chosen from a cookie or from versions JSON on the CDN, and the fetched index
 * HTML is rewritten to load its assets from there.
 */
package cz.talretro.net.server.services;

import com.sun.jersey.api.NotFoundException;
import com.sun.jersey.api.view.Viewable;
import com.sun.jersey.spi.resource.Singleton;

import cz.talretro.AppConstants;
import cz.talretro.api.AdminHelper;
import cz.talretro.api.ApiHelper;
import cz.talretro.api.ConnectionType;
import cz.talretro.api.DataType;
import cz.talretro.api.UnauthorizedException;
import cz.talretro.net.connector.AuthInformation;
import cz.talretro.net.connector.AuthSessionId;
import cz.talretro.net.connector.ClientType;
import cz.talretro.net.server.DatabaseManager;
import cz.talretro.net.server.FlexiBeeHandlerFilter;
import cz.talretro.net.server.RequestLogger;
import cz.talretro.net.server.VariableProvider;
import cz.talretro.net.server.TalreTroServer;
import cz.talretro.net.server.action.ActionTool;
import cz.talretro.net.server.action.NaviPathControllable;
import cz.talretro.net.server.brotherdiscovery.BrotherDiscovery;
import cz.talretro.net.server.brotherdiscovery.BrotherDiscoveryHolder;
import cz.talretro.net.server.brotherdiscovery.BrotherDiscoveryImpl;
import cz.talretro.net.server.brotherdiscovery.BrotherDiscoveryService;
import cz.talretro.net.server.cloud.Cloud;
import cz.talretro.net.server.cloud.CouchDbReplicationMonitor;
import cz.talretro.net.server.cloud.InstanceNameProvider;
import cz.talretro.net.server.cloud.InstanceRegistry;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.events.HookProcessor;
import cz.talretro.net.server.http.CDNClient;
import cz.talretro.net.server.http.JerseyConfig;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.http.MyUriConnegFilter;
import cz.talretro.net.server.http.error.CompanyStateException;
import cz.talretro.net.server.http.error.LocalizedBusinessException;
import cz.talretro.net.server.http.error.ResourceNotFoundException;
import cz.talretro.net.server.http.error.ServiceUnavailableException;
import cz.talretro.net.server.http.error.UnsupportedParameterValueException;
import cz.talretro.net.server.monitor.ServerThreadPoolMonitor;
import cz.talretro.net.server.monitor.data.ConnPoolInfo;
import cz.talretro.net.server.monitor.data.ReplicationInfo;
import cz.talretro.net.server.monitor.data.ServerPoolInfo;
import cz.talretro.net.server.monitor.data.ServerRelatedInfo;
import cz.talretro.net.server.monitor.data.WebHookInfo;
import cz.talretro.net.server.services.carddav.WebDavObjSimple;
import cz.talretro.net.server.services.cloud.AppServerPoolsResource;
import cz.talretro.net.server.services.cloud.CompaniesPoolsResource;
import cz.talretro.net.server.services.cloud.DbServerPoolsResource;
import cz.talretro.net.server.services.cloud.InstancesResource;
import cz.talretro.net.server.services.data.AuthSessionInfo;
import cz.talretro.net.server.services.data.AuthSessionInfos;
import cz.talretro.net.server.services.data.BrotherStates;
import cz.talretro.net.server.services.data.ConnPoolInfos;
import cz.talretro.net.server.services.data.Connections;
import cz.talretro.net.server.services.data.Constant;
import cz.talretro.net.server.services.data.Constants;
import cz.talretro.net.server.services.data.HelpWrapper;
import cz.talretro.net.server.services.data.LicenseWrapper;
import cz.talretro.net.server.services.data.ReplicationInfos;
import cz.talretro.net.server.services.data.ServerPoolInfos;
import cz.talretro.net.server.services.data.Status;
import cz.talretro.net.server.services.data.UserProjectInfo;
import cz.talretro.net.server.services.data.UserProjectInfos;
import cz.talretro.net.server.services.data.WebHooksInfo;
import cz.talretro.net.server.services.stats.ApiStatsAllResource;
import cz.talretro.net.server.services.stats.ApiStatsOneResource;
import cz.talretro.net.server.services.stats.DbStatsAllResource;
import cz.talretro.net.server.services.stats.DbStatsOneResource;
import cz.talretro.net.server.services.writers.CDNOutput;
import cz.talretro.net.server.services.writers.FreemarkerTemplateProvider;
import cz.talretro.net.server.tcp.AuthSessionRegistry;
import cz.talretro.net.server.tcp.ConnectionRegistryHolder;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSNotAuthorizedOperationException;
import cz.talretro.service.WSServerRTException;
import cz.talretro.stapler.export.DataWriter;
import cz.talretro.stapler.export.ImportResultWriter;
import cz.talretro.stapler.export.JSONDataWriter;
import cz.talretro.stapler.export.XMLDataWriter;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.PaymentRequiredException;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.util.WSFromJSON;
import cz.talretro.util.WSServerUtil;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.WSToXml;
import cz.talretro.util.WSUtils;
import cz.talretro.util.WSXMLLoader;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.GroupInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.WebDavObj;
import cz.talretro.vo.license.License;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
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
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.core.Variant;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.codehaus.classworlds.ClassWorldException;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

@Path("/")
@Singleton
@XmlRootElement(name = "root")
public class RootResource extends AbstractResource<WebDavObj> implements NaviPathControllable {

    private static final Logger LOG = LoggerFactory.getLogger(RootResource.class);
    
	public static final String SESSION_KEEP_ALIVE_PATH = "/session-keep-alive";
	public static final String STATUS_THREAD_POOL_PATH = "/status/thread-pool";
	public static final String USERS_PATH = "/u";
	public static final String USERS_PATH_V2 = "/v2/u";
	public static final String USERS_PATH_V3 = "/v3/u";
	public static final String LICENSE_PATH = "/license";
	private static final String LICENSE_PATH_V2 = "/v2/license";
	private static final String LICENSE_PATH_V3 = "/v3/license";
	public static final String DEFAULT_LICENSE_PATH = "/default-license";
	private static final String DEFAULT_LICENSE_PATH_V2 = "/v2/default-license";
	private static final String DEFAULT_LICENSE_PATH_V3 = "/v3/default-license";
	private static final String STATUS_USERNAME_LOGOUT = "/status/user/{username}/logout";
	private static final String STATUS_USERNAME_LOGOUT_V2 = "/v2/status/user/{username}/logout";
	private static final String STATUS_USERNAME_LOGOUT_V3 = "/v3/status/user/{username}/logout";
	public static final String STATUS_WEB_HOOKS_PATH = "/status/web-hooks";
	public static final String STATUS_WEB_HOOKS_CONTROL_PATH = "/status/web-hooks/control";
	public static final String PING_PATH = "/ping";
	/**
	 * Cookie names. Each reader matches them case-insensitively and takes the first matching
	 * cookie.
	 */
	public static final String FLEXI_VERSION_COOKIE = "flexi-version";
	public static final String FLEXI_CHANNEL_COOKIE = "flexi-channel";
	public static final String TRANSLATION_MODE_COOKIE = "translation-mode";
	public static final String DEVELOPER_MODE_COOKIE = "developer-mode";

	/**
	 * Query parameter names. processParametersAndHandleRedirect strips the last four from the URL
	 * and stores them as cookies. WITH_QUESTIONS is only read by isWithQuestions.
	 */
	public static final String WITH_QUESTIONS = "with-questions";
	public static final String VERSION_PARAM = "version";
	public static final String TRANSLATION_MODE_PARAM = "translate";
	public static final String DEVELOPER_MODE_PARAM = "dev";
	public static final String CHANNEL_PARAM = "channel";
	/**
	 * Prefix for every CDN fetch: frontend files, index HTML and versions JSON. A version and a
	 * path are appended with plain string concatenation, so the trailing slash is required.
	 */
	public static final String FLEXI_CF_URL = "https://cdn.example/";

	/**
	 * Passed to licenseHelper.isValidFrom in isNewUiDefault. When that call returns true, the new
	 * UI channel becomes the default whatever the variant map says.
	 */
	private static final Calendar NEW_UI_FROM = new GregorianCalendar(2026, 7, 24);
	/**
	 * Keyed by the license variant string returned by CsLicenseHelper.getVariant. isNewUiDefault
	 * compares the value with today. A variant missing from the map gives null, which that method
	 * treats as already switched.
	 */
	private static final Map<String, Calendar> NEW_UI_FROM_BY_VARIANT = WSUtils.WSMap
			.of("basic",           new GregorianCalendar(2026, 8, 1))
			.and("business",       new GregorianCalendar(2026, 8, 7))
			.and("premium",        new GregorianCalendar(2026, 9, 1))
			.and("account-office", new GregorianCalendar(2026, 9, 1))
			;
	/**
	 * Second set of per-variant thresholds, read by isNewUiOnly. For every variant listed, the
	 * entry is later than the one in NEW_UI_FROM_BY_VARIANT, so a variant first gets the new UI as
	 * a default it can opt out of, and only later has it forced.
	 */
	private static final Map<String, Calendar> NEW_UI_ONLY_FROM_BY_VARIANT = WSUtils.WSMap
			.of("basic",           new GregorianCalendar(2026, 9, 1))
			.and("business",       new GregorianCalendar(2026, 9, 12))
			.and("premium",        new GregorianCalendar(2026, 10, 9))
			.and("account-office", new GregorianCalendar(2026, 10, 9))
			;

	/**
	 * The channel name is spliced into the versions file name by replacing ".json". If the default
	 * file were named versions.json, this channel would read versions.ui-new.json.
	 */
	private static final String NEW_UI_CHANNEL = "ui-new";
	/**
	 * Written as the channel cookie when the channel parameter is empty. resolveChannel turns it
	 * into null, meaning the default versions file. It overrides the new-UI default but not the
	 * new-UI-only rule.
	 */
	private static final String CHANNEL_NONE = "none";
	/**
	 * 86400 seconds per day × 365 × 10 = 315,360,000 seconds. That is ten 365-day years and still
	 * well inside int range.
	 */
	private static final int COOKIE_MAX_AGE = 86400*365*10;

	public static final String STATUS_MEASURE_PATH = "/status/measure";
	public static final String A_PATH = "/a";
	public static final String CONSTANTS_PATH = "/constants";
	public static final String CONSTANTS_PATH_V2 = "/v2/constants";
	public static final String CONSTANTS_PATH_V3 = "/v3/constants";
	public static final String COMPANY_POOLS_PATH = "/company-pools";

	//non static
	private final DatabaseManager databaseManager =
			(DatabaseManager) FlexiContainer.getMainComponent(DatabaseManager.class);
	/**
	 * Resolved once at construction and shared by all requests. Components fetched with
	 * getMainComponentIfExists may be null, which is why each use of serverThreadPoolMonitor,
	 * requestLogger, couchDbReplicationMonitor, instanceRegistry and brotherDS is null-guarded.
	 */
	private final CompanyManager companyManager =
			(CompanyManager) FlexiContainer.getMainComponent(CompanyManager.class);
	private final AdminHelper adminHelper =
			(AdminHelper) FlexiContainer.getMainComponent(AdminHelper.class);
	private final ServerThreadPoolMonitor serverThreadPoolMonitor =
			(ServerThreadPoolMonitor) FlexiContainer.getMainComponentIfExists(ServerThreadPoolMonitor.class);
	private final BrotherDiscovery brotherDiscovery =
			(BrotherDiscovery) FlexiContainer.getMainComponentIfExists(BrotherDiscovery.class);
	/**
	 * A non-null brotherDS is the test for clustered mode throughout this class. In those branches
	 * brotherDiscovery supplies this node's own data, and brotherDS proxies supply the other
	 * nodes'.
	 */
	private final BrotherDiscoveryService brotherDS =
			(BrotherDiscoveryService) FlexiContainer.getMainComponentIfExists(BrotherDiscoveryService.class);
	private final CouchDbReplicationMonitor couchDbReplicationMonitor =
			(CouchDbReplicationMonitor) FlexiContainer.getMainComponentIfExists(CouchDbReplicationMonitor.class);
	private final InstanceRegistry instanceRegistry =
			(InstanceRegistry) FlexiContainer.getMainComponentIfExists(InstanceRegistry.class);
	private final StatusCheck statusCheck = (StatusCheck)FlexiContainer.getMainComponent(StatusCheck.class);

	final AuthSessionRegistry authSessionRegistry =
			(AuthSessionRegistry) FlexiContainer.getMainComponent(AuthSessionRegistry.class);
	/**
	 * getCurrent() gives the default instance id for session, logout, pool and statistics calls.
	 * Some handlers let instance admins override it.
	 */
	final InstanceNameProvider instanceNameProvider =
			(InstanceNameProvider) FlexiContainer.getMainComponent(InstanceNameProvider.class);
	private final RequestLogger requestLogger =
			(RequestLogger) FlexiContainer.getMainComponentIfExists(RequestLogger.class);

	/**
	 * Read by getAutoStart to pick the company that the web client opens directly.
	 */
	public static final String START_COOKIE_NAME = "startCompanyId";
	
	@Override
	public String getName() {
		return "!!!" + AppConstants.getApplicationTitle();
	}

	@Override
	public String getShortName() {
		return getName();
	}

	@Override
	public boolean shouldAddToNaviPath() {
		return false;
	}
	
	public RootResource() throws IOException, ClassWorldException {
		this(null);
	}
	
	/**
	 * Both constructors pass the given SecurityContext (null from the no-argument form) straight
	 * to the superclass. The declared checked exceptions come from that call.
	 */
	public RootResource(@Context SecurityContext securityContext) throws ClassWorldException, IOException {
		super(securityContext);
	}

	@Override
	public Collection<DataType> getSupportedFormats() {
		// A fresh empty list on each call, so the root offers no data formats of its own.
		return new ArrayList<DataType>();
	}
	
	/**
	 * HEAD on the root answers 200 with no body and no redirect, while GET for HTML redirects.
	 */
	@HEAD
	@Produces(MediaType.TEXT_HTML)
	public Object fuckJersey() {
		return Response.ok().build();
	}

	/**
	 * For an HTML GET on "/": an initialized server redirects to /start, and an uninitialized one
	 * redirects to the first-user setup page. Both use 307 temporary redirects. The setup target
	 * depends on FlexiBeeHandlerFilter.stayInOldWui. Because the default group id is passed as a
	 * Supplier, the database lookup happens only if that method calls get().
	 */
	@GET
	@Produces(MediaType.TEXT_HTML)
	public Object getRoot(@Context SecurityContext securityContext, @Context MyUriBuilder myUriBuilder,
                          @Context HttpServletRequest request) throws Exception {
		if(adminHelper.isServerInitialized()) {
			URI res = myUriBuilder.fromPath("/start").buildFromEncoded();
			String queryString = request.getQueryString();
			if (queryString != null) {
				// The raw query string is appended as-is, so its existing percent-encoding
				// survives. For example, "/?lang=en" becomes "/start?lang=en".
				res = new URI(res.toString() + "?" + queryString);
			}
			return Response.temporaryRedirect(res).build();
		} else {
			Supplier<OpaqueId> licenseGroupId = () -> databaseManager.getDefaultIdCsSkupina();
			String firstUserPage = FlexiBeeHandlerFilter.stayInOldWui(request, licenseGroupId) ? "/login-logout/first-user-form" : AppConstants.getWuiPath();
			URI res = myUriBuilder.fromPath(firstUserPage).buildFromEncoded();
			return Response.temporaryRedirect(res).build();
		}
	}

	@GET
	public RootResource getXml() {
		return this;
	}
	
	@GET
	@Path("/index")
	public RootResource getIndex() {
		return this;
	}
	
	/**
	 * Renders /error/<page>.ftl with this resource as the model; page "x" gives /error/x.ftl.
	 * Unlike getDevDocPage, this method does not check that the template exists.
	 */
	@Path("/error/{page}")
	@GET
	@Produces(MediaType.TEXT_HTML)
	public Object getErrorPage(@PathParam("page") String page) {
		
		if(page == null || page.isEmpty()) {
			return new Viewable("/error/unknown.ftl", this);
		} else 		
			return new Viewable("/error/" + page + ".ftl", this);
	}
	
	@Path("/.well-known")
	public WellKnownResource getWellKnown(@Context SecurityContext securityContext) {
		return new WellKnownResource(securityContext);
	}
	
	@Path(USERS_PATH)
	public UsersResource getUsers(@Context SecurityContext securityContext, @Context Locale locale) {
		return new UsersResource(securityContext, companyManager, locale, UsersResource.ListingMode.NORMAL);
	}

	/**
	 * The v2 flags are set before the resource is built. withGroupInfo chooses DETAILED_WITH_GROUP
	 * over DETAILED, and a missing parameter binds as false.
	 */
	@Path(USERS_PATH_V2)
	public UsersResource getUsersV2(@Context SecurityContext securityContext, @Context Locale locale, @Context HttpServletRequest request, @QueryParam("withGroupInfo") boolean withGroupInfo) {
		initiApiHelperV2(request);
		return new UsersResource(securityContext, companyManager, locale, withGroupInfo ? UsersResource.ListingMode.DETAILED_WITH_GROUP : UsersResource.ListingMode.DETAILED);
	}

	@Path(USERS_PATH_V3)
	public UsersResource getUsersV3(@Context SecurityContext securityContext, @Context Locale locale, @QueryParam("withGroupInfo") boolean withGroupInfo) {
		// The v3 path sets only the V3 flag. It does not read the translation, developer or
		// with-questions inputs that initiApiHelperV2 reads for v2.
		ApiHelper.setV3Api(Boolean.TRUE);
		return new UsersResource(securityContext, companyManager, locale, withGroupInfo ? UsersResource.ListingMode.DETAILED_WITH_GROUP : UsersResource.ListingMode.DETAILED);
	}

	@Path("/u-deleted")
	public UsersResource getUsersDeleted(@Context SecurityContext securityContext, @Context Locale locale) {
		return new UsersResource(securityContext, companyManager, locale, UsersResource.ListingMode.DELETED);
	}
	
	@Path("/u-system")
	public UsersResource getUsersSystem(@Context SecurityContext securityContext, @Context Locale locale) {
		return new UsersResource(securityContext, companyManager, locale, UsersResource.ListingMode.SYSTEM);
	}

	/**
	 * Built through a child container seeded with the security context and the localized bundle
	 * accessor, so the container injects GroupsResource's dependencies instead of a constructor
	 * call.
	 */
	@Path("/g")
	public GroupsResource getGroups(@Context SecurityContext securityContext, @Context Locale locale) {
		return (GroupsResource) FlexiContainer.getChildContainer(
				securityContext, companyManager.getBundleAccessorUcto(locale))
				.createComponent(GroupsResource.class);
	}

	/**
	 * The cloud locators (/i, /db-pools, /app-pools, /company-pools) each pass the matching
	 * registry from Cloud to a resource that also gets the caller and the UriInfo.
	 */
	@Path("/i")
	public InstancesResource getInstances(@Context SecurityContext securityContext, @Context UriInfo uriInfo) {
		return new InstancesResource(securityContext, uriInfo, Cloud.instanceRegistry());
	}

	@Path(A_PATH)
	public UsersAccessResource getUsersAccess(@Context SecurityContext securityContext, @Context Locale locale) {
		return new UsersAccessResource(securityContext, companyManager, locale);
	}

	@Path("/setting")
	public SettingsResource getSettings(@Context SecurityContext securityContext, @Context Locale locale) {
		return new SettingsResource(securityContext, companyManager.getBundleAccessor(locale));
	}

	@Path("/sencha")
	public RootSencha getSencha(@Context SecurityContext securityContext, @Context Locale locale,
			@Context UriInfo uriInfo, @Context HttpHeaders httpHeaders) {
		return new RootSencha(locale, this, securityContext, AbsolutePath.get(uriInfo, httpHeaders));
	}
	
	@Path("/login-logout")
	public LoginLogoutResource getLoginLogoutResource(@Context HttpServletRequest request) {
		// The child container receives this resource and the servlet request, so the created
		// component can use both.
		return (LoginLogoutResource)FlexiContainer.getChildContainer(this, request)
				.createComponent(LoginLogoutResource.class);
	}

	@Path("/v2/login-logout")
	public LoginLogoutResource getLoginLogoutResourceV2(@Context HttpServletRequest request) {
		// The flag is set first so the resource built by getLoginLogoutResource already sees v2
		// mode. The password-reset locators follow the same order.
		initiApiHelperV2(request);
		return getLoginLogoutResource(request);
	}

	@Path("/v3/login-logout")
	public LoginLogoutResource getLoginLogoutResourceV3(@Context HttpServletRequest request) {
		ApiHelper.setV3Api(Boolean.TRUE);
		return getLoginLogoutResource(request);
	}

	@Path("/password-reset")
	public PasswordResetResource getPasswordResetResource(@Context HttpServletRequest request) {
		return (PasswordResetResource)FlexiContainer.getChildContainer(this, request)
				.createComponent(PasswordResetResource.class);
	}

	@Path("/v2/password-reset")
	public PasswordResetResource getPasswordResetResourceV2(@Context HttpServletRequest request) {
		initiApiHelperV2(request);
		return getPasswordResetResource(request);
	}

	@Path("/v3/password-reset")
	public PasswordResetResource getPasswordResetResourceV3(@Context HttpServletRequest request) {
		ApiHelper.setV3Api(Boolean.TRUE);
		return getPasswordResetResource(request);
	}

	@Path("/db-pools")
	public DbServerPoolsResource getDbPools(@Context SecurityContext securityContext, @Context UriInfo uriInfo) {
		return new DbServerPoolsResource(securityContext, uriInfo, Cloud.dbServerPools());
	}

	@Path("/app-pools")
	public AppServerPoolsResource getAppPools(@Context SecurityContext securityContext, @Context UriInfo uriInfo) {
		return new AppServerPoolsResource(securityContext, uriInfo, Cloud.appServerPools());
	}

	@Path(COMPANY_POOLS_PATH)
	public CompaniesPoolsResource getCompaniesPools(@Context SecurityContext securityContext, @Context UriInfo uriInfo) {
		return new CompaniesPoolsResource(securityContext, uriInfo, Cloud.companyPools());
	}
	
	@Path("/certificate")
	public CertificateResource getCertificate(@Context SecurityContext securityContext, @Context HttpServletResponse response) throws Exception {
		return new CertificateResource(securityContext);
	}

	@GET
	@Path(SESSION_KEEP_ALIVE_PATH)
	public Response sessionKeepAlive(@Context SecurityContext securityContext, @Context HttpServletResponse response) throws Exception {
		return Response.ok().build();
	}

	/**
	 * Fails with ServiceUnavailableException before any other work if statusCheck reports the
	 * server unavailable. quick=true skips the license, the session counts and the central
	 * database version. The remaining fields come from in-memory counters, JMX beans and system
	 * properties.
	 */
	@Path("/status")
	public Status getStatus(@Context SecurityContext securityContext, @Context HttpServletResponse response, @Context HttpServletRequest request, @QueryParam("quick") boolean quick) throws Exception {
		if (!statusCheck.isServerAvailable()) {
			throw new ServiceUnavailableException();
		}
		String[] appPoolsId = request.getParameterValues("appPoolId");
		// appPoolId values are applied only in a multi-instance cloud with brotherDS present. Each
		// value is passed to setAppPoolId in request order, so with several values the last one is
		// the final call.
		if(appPoolsId != null && appPoolsId.length > 0 && brotherDS != null && Cloud.isMultiInstanceCloud()) {
			for (String appPoolId : appPoolsId) {
				brotherDS.setAppPoolId(appPoolId);
			}
		}
		
		Status status = new Status(this);
		
		if(!quick) {
			// sessions* use getConnectedApplicationCount and loggedUser* use
			// getAllConnectedApplicationCount. Each is split into ALL, RO and RW.
			final CsLicenseHelper licenseHelper = CsLicenseHelper.instance(securityContext);
			License license = licenseHelper.getApplicationLicense();
			status.licenseName = license.getName();
			status.licenseVariant = license.getVariant();
			status.licencingMethod = licenseHelper.getLicencingMethod();
			status.sessions = ConnectionRegistryHolder.getInstance().getConnectedApplicationCount(ConnectionType.ALL);
			status.sessionsRO = ConnectionRegistryHolder.getInstance().getConnectedApplicationCount(ConnectionType.RO);
			status.sessionsRW = ConnectionRegistryHolder.getInstance().getConnectedApplicationCount(ConnectionType.RW);
			status.loggedUser = ConnectionRegistryHolder.getInstance().getAllConnectedApplicationCount(ConnectionType.ALL);
			status.loggedUserRO = ConnectionRegistryHolder.getInstance().getAllConnectedApplicationCount(ConnectionType.RO);
			status.loggedUserRW = ConnectionRegistryHolder.getInstance().getAllConnectedApplicationCount(ConnectionType.RW);
		}
		status.version = TalreTroServer.getVersion();
		status.startupTime = TalreTroServer.getStartupTime();
		status.bytesRead = TalreTroServer.BYTES_IN.get();
		status.uuid = TalreTroServer.SERVER_ID.toString();
		
		// Sums the collection time of every garbage collector bean. For example, collectors
		// reporting 120 ms and 30 ms give totalGcTime 150.
		long timeSpent = 0;
		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans())
			timeSpent += gc.getCollectionTime();
		status.totalGcTime = timeSpent;
				
		// OperatingSystemMXBean returns a negative value when the platform has no load average,
		// and that value is passed through unchanged.
		status.systemLoad = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();

		status.watcherPriority = TalreTroServer.getWatcherPriority();
		status.bytesWritten = TalreTroServer.BYTES_OUT.get();
		status.memoryHeap = Runtime.getRuntime().totalMemory();
		// Used memory is heap currently reserved minus free heap, not the configured maximum. For
		// example, 512 MB total and 200 MB free give 312 MB.
		status.memoryUsed = status.memoryHeap - Runtime.getRuntime().freeMemory();
		status.appServerRunning = WSServerUtil.isServerInitialized();
		status.javaVersion = System.getProperty("java.version") + " " + System.getProperty("java.vendor") + " " + System.getProperty("java.runtime.version");
		status.operatingSystem = System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("sun.os.patch.level");

		if(! quick) {
			status.centralServerDatabaseVersion = databaseManager.getCentralServerDatabase().getVersion();
		}
		
		return status;
	}
	
	@Path("/status-check")
	public Status checkStatus(@Context SecurityContext securityContext, @Context HttpServletResponse response, @Context HttpServletRequest request, @QueryParam("quick") boolean quick) throws Exception {
		// Same result as /status, including the 503 when the server is unavailable.
		return getStatus(securityContext, response, request, quick);
	}

	@GET
	@Path(STATUS_MEASURE_PATH)
	@Produces("application/json")
	public Response checkStatusFast(@Context SecurityContext securityContext, @Context HttpServletResponse response, @Context HttpServletRequest request) throws Exception {
		// Returns a fixed {"success":true} without consulting any component, so its timing
		// reflects only request handling. The checked JSONException from org.json is rethrown
		// unchecked.
		try {
			JSONObject jo = new JSONObject();
			jo.put("success", true);
			return Response.ok().entity(jo.toString())
					.variant(JerseyConfig.JAVASCRIPT_VARIANT)
					.build();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Path("/status/connection")
	public Connections getConnections(@Context SecurityContext securityContext) {
		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		
		// Lists every connection in ConnectionRegistryHolder for type ALL. The caller's principal
		// does not narrow the list.
		return new Connections(ConnectionRegistryHolder.getInstance().getConnectionList(ConnectionType.ALL));
	}

	@POST
	@Path("/status/session/{shortSessionId}/logout")
	public Response getSessionLogout(@Context SecurityContext securityContext,
									@HeaderParam(HttpHeaders.ACCEPT) String accept,
									@Context MyUriBuilder myUriBuilder,
									@PathParam("shortSessionId") String shortSessionId,
		@QueryParam("ignore-not-found") boolean ignoreNotFound) {
		// Logs out by short session id in the current instance. Username, company and client type
		// are null and desktopApp is false, so logoutUser disposes no user contexts, clears no
		// refresh token and takes its sessionId branch. With a null username only server auth, or
		// manage-all plus license management, authorizes the call.
		return logoutUser(securityContext, accept, myUriBuilder, instanceNameProvider.getCurrent(), null, null, shortSessionId, ignoreNotFound, false, null);
	}

	@Path("/status/session/{shortSessionId}")
	public AuthSessionInfo getSessionDetail(@Context SecurityContext securityContext, @PathParam("shortSessionId") String shortSessionId) {
		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		// Looks up the short id within the current instance only.
		return authSessionRegistry.getSessionByShortId(instanceNameProvider.getCurrent(), shortSessionId, true);
	}
	
	@Path("/status/session")
	public AuthSessionInfos getSessions(@QueryParam("local") boolean localOnly, @Context SecurityContext securityContext) {
		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		
		// localOnly is inverted before reaching the registry, and a server-authenticated caller is
		// passed as cloudAdmin.
		List<AuthSessionInfo> sessionInfos = findAuthSessionInfos(localOnly, user.isServerAuth());
		
		AuthSessionInfos authSessionInfos = new AuthSessionInfos(sessionInfos);
		authSessionInfos.setUserInfo(user.getUserInfo());
		authSessionInfos.setAuthSessionId(user.getAuthSessionId());
		return authSessionInfos;
	}
	
	/**
	 * Copies the registry's sessions into a new mutable list and sorts it by instance id, then
	 * username, then creation date. At each level null sorts first. For example, (null,"b"),
	 * ("i1","a") and ("i1",null) order as (null,"b"), ("i1",null), ("i1","a").
	 */
	private List<AuthSessionInfo> findAuthSessionInfos(boolean localOnly, boolean cloudAdmin) {
		List<AuthSessionInfo> sessionInfos = new ArrayList<>();
		
		sessionInfos.addAll(authSessionRegistry.getSessionList(instanceNameProvider.getCurrent(), !localOnly, cloudAdmin));
		
		Collections.sort(sessionInfos, new Comparator<AuthSessionInfo>() {
			@Override
			public int compare(AuthSessionInfo i1, AuthSessionInfo i2) {
				int result = compareStringNullSafe(i1.getInstanceId(), i2.getInstanceId());
				if (result != 0) {
					return result;
				}
				result = compareStringNullSafe(i1.getUsername(), i2.getUsername());
				if (result != 0) {
					return result;
				}
				if (i1.getCreateDate() == null && i2.getCreateDate() == null) {
					return 0;
				} else if (i1.getCreateDate() == null) {
					return -1;
				} else if (i2.getCreateDate() == null) {
					return 1;
				} else {
					return i1.getCreateDate().compareTo(i2.getCreateDate());
				}
			}
			
			private int compareStringNullSafe(String s1, String s2) {
				if (s1 == null && s2 == null) {
					return 0;
				} else if (s1 == null) {
					return -1;
				} else if (s2 == null) {
					return 1;
				} else {
					return s1.compareTo(s2);
				}
			}
		});
		
		return sessionInfos;
	}

	@Path("/status/user")
	public UserProjectInfos getUserProjects(@Context SecurityContext securityContext, @Context MyUriBuilder myUriBuilder) throws WSBusinessException {
		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();

		String instance = instanceNameProvider.getCurrent();
		// Collected into a new list so brother results can be appended. The combined list is then
		// sorted by UserProjectInfo's natural order, so local and remote projects interleave.
		List<UserProjectInfo> info = new ArrayList<>(companyManager.getProjectsInfo(instance, user));
		if (brotherDS != null) {
			info.addAll(brotherDS.getProxyBrothers().getProjectsInfo(instance, user));
		}

		Collections.sort(info);

		return new UserProjectInfos(info);
	}

	@POST
	@Path(STATUS_USERNAME_LOGOUT_V2)
	public Response getLogoutUser(@Context SecurityContext securityContext,
							 @HeaderParam(HttpHeaders.ACCEPT) String accept,
							 @Context MyUriBuilder myUriBuilder, @PathParam("username") String username, @Context HttpServletRequest request) {
		initiApiHelperV2(request);
		// The v2 form delegates to the full overload with instance null (current instance), no
		// company, ignoreNotFound false, not desktop, and client type "FLEXI". The string is
		// parsed back to the enum there.
		return getLogoutUser(securityContext, accept, myUriBuilder, username, null, null, false, false, ClientType.FLEXI.toString());

	}
	@POST
	@Path(STATUS_USERNAME_LOGOUT_V3)
	public Response getLogoutUserV3(@Context SecurityContext securityContext,
							 @HeaderParam(HttpHeaders.ACCEPT) String accept,
							 @Context MyUriBuilder myUriBuilder, @PathParam("username") String username) {
		ApiHelper.setV3Api(Boolean.TRUE);
		// Same as v2 except the flag. Since clientType is given explicitly, logoutUser never
		// reaches its ApiHelper.isV2() branch here.
		return getLogoutUser(securityContext, accept, myUriBuilder, username, null, null, false, false, ClientType.FLEXI.toString());
	}

	@POST
	@Path(STATUS_USERNAME_LOGOUT)
	public Response getLogoutUser(@Context SecurityContext securityContext,
								  @HeaderParam(HttpHeaders.ACCEPT) String accept,
								  @Context MyUriBuilder myUriBuilder, @PathParam("username") String username,
								  @FormParam("instance") String instanceIdParam,
								  @QueryParam("company") String companyId, @QueryParam("ignore-not-found") boolean ignoreNotFound,
								  @FormParam("inDesktopApp") boolean desktopApp, @FormParam("clientType") String clientTypeParam) {
		// An empty or missing instance form field falls back to the current instance.
		String instanceId = StringUtils.isNotEmpty(instanceIdParam) ? instanceIdParam : instanceNameProvider.getCurrent();
		ClientType clientType = null;
		// The client type is matched case-insensitively: "flexi" becomes FLEXI. An unknown value
		// raises UnsupportedParameterValueException listing every ClientType. null stays null,
		// which lets logoutUser pick a default set.
		if (clientTypeParam != null) {
			try {
				clientType = ClientType.valueOf(clientTypeParam.toUpperCase());
			} catch (IllegalArgumentException e) {
				throw new UnsupportedParameterValueException("clientType", ClientType.values());
			}
		}
		return logoutUser(securityContext, accept, myUriBuilder, instanceId, companyId, username, null, ignoreNotFound, desktopApp, clientType);
	}

	/**
	 * Shared by every logout endpoint. It checks authorization and instance existence, disposes
	 * user contexts, selects and marks sessions as logged out, and clears the stored refresh
	 * token. It then answers JSON/XML or redirects. Every 404 or 403 is returned as a Response
	 * with a plain message, not thrown.
	 */
	private Response logoutUser(@Context SecurityContext securityContext,
								@HeaderParam(HttpHeaders.ACCEPT) String accept,
								@Context MyUriBuilder myUriBuilder,
								String instanceId, String companyId, String username,
								String sessionId, boolean ignoreNotFound, boolean desktopApp, ClientType clientType) {

		boolean currentSessionLoggedOut = false;
		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();

		// Allowed for server-authenticated callers, for users with both manage-all and license
		// management, or for a user logging out their own username (case-sensitive).
		// String.equals(null) is false, so a null username never matches the third case.
		if (user.isServerAuth() || (user.getUserInfo().isManageAll() && user.getUserInfo().isLicenseMgmt()) ||
				user.getUserInfo().getUsername().equals(username)) {

			// Without an InstanceRegistry any instance id is accepted. With one, an unknown id
			// gives 404 before anything is disposed.
			if (instanceRegistry != null && instanceRegistry.get(instanceId) == null) {
				return Response.status(Response.Status.NOT_FOUND).entity(String.format("Instance '%s' not found", instanceId)).build();
			}

			// Contexts are disposed before sessions are looked up. A later 404 "not logged in"
			// therefore still leaves the contexts disposed. With a company only that company's
			// context goes; otherwise every context of the user in the instance goes.
			if (StringUtils.isNotEmpty(username)) {
				if(StringUtils.isNotEmpty(companyId)) {
					companyManager.disposeUserContext(instanceId, companyId, username);
				} else {
					companyManager.disposeUserContexts(instanceId, username);
				}
				if (brotherDS != null) {
					//nelze jednoduse pouzit proxyAll, protoze jinak bude probrano lokalne 2x (proxyAll obsahuje i local)
					brotherDS.getProxyBrothers().disposeUserContext(instanceId, companyId, username);
				}
			}

			// Three cases. With a session id, only that session is marked. With no company,
			// sessions are found by username and client type. With a company id and no session id,
			// no session is marked and only the context disposal above applies.
			Set<AuthSessionInfo> logoutSessions = new HashSet<>(0);
			if (sessionId != null) {
				AuthSessionInfo session = authSessionRegistry.getSessionByShortId(instanceId, sessionId, true);
				if (session != null) {
					logoutSessions.add(session);
				} else if (!ignoreNotFound) {
					return Response.status(Response.Status.NOT_FOUND).entity(String.format("Session '%s' not found", sessionId)).build();
				}
			} else if (companyId == null) {
				EnumSet<ClientType> clientTypes;

				// Client types: the explicit type alone. Otherwise, in v2, FLEXI only. Otherwise,
				// every type except DESKTOP and FLEXI.
				if (clientType != null) {
					clientTypes = EnumSet.of(clientType);
				} else if (ApiHelper.isV2()) {
					clientTypes = EnumSet.of(ClientType.FLEXI);
				} else {
					clientTypes = EnumSet.complementOf(EnumSet.of(ClientType.DESKTOP, ClientType.FLEXI));
				}

				logoutSessions.addAll(authSessionRegistry.getSessionsByUsername(instanceId, username, clientTypes));
				// The retry with API sessions happens only when FLEXI was requested explicitly, as
				// both username logout endpoints do. It does not happen when the v2 default chose
				// FLEXI.
				if (logoutSessions.isEmpty() && ClientType.FLEXI.equals(clientType)) {
					logoutSessions.addAll(authSessionRegistry.getSessionsByUsername(instanceId, username,
							EnumSet.of(ClientType.API)));
				}
				if (logoutSessions.isEmpty() && !ignoreNotFound) {
					// Adds the client type to the message when one was given, e.g. "User 'demo' is
					// not logged in (FLEXI)".
					String clientTypeStr = clientType == null ? "" : (" (" + clientType + ")");
					return Response.status(Response.Status.NOT_FOUND).entity(String.format("User '%s' is not logged in", username) + clientTypeStr).build();
				}
			}

			// Each selected session is marked in the registry. If the caller's own session is
			// among them, the flag is passed on to LoginLogoutResource.getResponse.
			for (AuthSessionInfo asi : logoutSessions) {
				authSessionRegistry.markLoggedOut(instanceId, asi.getAuthSessionId());
				if (asi.getAuthSessionId().equals(user.getAuthSessionId())) {
					currentSessionLoggedOut = true;
				}
			}

			// Cleared by username alone, without instance or company. A company-scoped logout
			// therefore clears it too.
			if (StringUtils.isNotEmpty(username)) {
				// odstraníme i uložený refresh token uživatele
				databaseManager.getCentralServerDatabase().clearRefreshToken(username);
			}
		} else {
			return Response.status(Response.Status.FORBIDDEN).entity("No authorization to logout").build();
		}

		// Substring match on the raw Accept header. A null header matches nothing and leads to the
		// redirect.
		if (StringUtils.containsAny(accept, "application/json", "text/javascript", "application/xml", "text/xml")) {
			return LoginLogoutResource.getResponse(Response.ok(), currentSessionLoggedOut);
		}

		String responsePage = "";
		List<NameValuePair> queryParams = new ArrayList<>();
		// Desktop clients go back to /status/session carrying their auth session id and
		// inDesktopApp=true. Others go to the session list when a session id was given, otherwise
		// to the user page. 303 makes the browser follow the POST with a GET.
		if (desktopApp) {
			responsePage = "/status/session";
			AuthSessionId authSessionId = user.getAuthSessionId();
			queryParams.add(new NameValuePair("authSessionId", authSessionId.getSessionId()));
			queryParams.add(new NameValuePair("inDesktopApp", "true"));
		} else {
			responsePage = (sessionId != null ? "/status/session" : "/status/user");
		}
		UriBuilder uriBuilder = myUriBuilder.fromPath(responsePage);

		if (!queryParams.isEmpty()) {
			for (NameValuePair p : queryParams) {
				uriBuilder.queryParam(p.getName(), p.getValue());
			}
		}
		Response.ResponseBuilder redirectBuilder = Response.seeOther(uriBuilder.buildFromEncoded());
		return LoginLogoutResource.getResponse(redirectBuilder, currentSessionLoggedOut);
	}

	@Path("/status/cluster")
	public BrotherStates getClusters() {
		// Payment required unless this is a multi-instance cloud or the default group's license
		// enables clustering. The permission check comes after it and answers with
		// NotFoundException, not a 403.
		if (!Cloud.isMultiInstanceCloud() && !CsLicenseHelper.instance(databaseManager.getDefaultIdCsSkupina()).getClusterEnabled()) {
			throw new PaymentRequiredException();
		}
		TalreTroPrincipal user = (TalreTroPrincipal) getSecurityContext().getUserPrincipal();
		if(!user.getPermissions().canAccessClusterStatus())
			throw new NotFoundException("Not enough permission for clustering.");
		
		return new BrotherStates(BrotherDiscoveryHolder.getInstance().getBrothers());
	}

	@Path(STATUS_THREAD_POOL_PATH)
	public ServerPoolInfos getServerPoolInfo(@QueryParam("local") Boolean localOnly,
			@QueryParam("threads") Boolean showThreads,
			@QueryParam("all") Boolean showAll, @QueryParam("counters") Boolean showCounters) {
		final TalreTroPrincipal user = (TalreTroPrincipal) getSecurityContext().getUserPrincipal();
		if(!user.getPermissions().canAccessThreadPool()) {
			throw new UnauthorizedException();
		}
		if(serverThreadPoolMonitor == null) {
			throw new NotFoundException("Thread pool disabled in this installation");
		}
		// The Boolean parameters tolerate absence. counters and threads default to true unless
		// explicitly false, and all needs both threads on and all=true. For example,
		// ?threads=false&all=true gives threads=false and all=false.
		final boolean counters = !Boolean.FALSE.equals(showCounters);
		final boolean threads = !Boolean.FALSE.equals(showThreads);
		final boolean all = threads && Boolean.TRUE.equals(showAll);
		Collection<ServerPoolInfo> info;
		// A single node reports only its own pool. In clustered mode the local info comes from
		// brotherDiscovery, and the brothers' info is added unless local=true.
		if(brotherDS == null) {
			info = Collections.singleton(serverThreadPoolMonitor.getPoolInfo(threads, all));
		} else {
			ArrayList<ServerPoolInfo> list = new ArrayList<>(brotherDiscovery.getServerPoolInfo(threads, all));
			if (!Boolean.TRUE.equals(localOnly)) {
				joinServerInfo(list, brotherDS.getProxyBrothers().getServerPoolInfo(threads, all));
			}
			info = list;
		}
		// Counters are stripped in place after all infos are collected, so remote entries lose
		// them too.
		if(!counters) {
			for(ServerPoolInfo spi: info) {
				spi.removeCounters();
			}
		}

		// Tells the view whether a request logger exists and whether it is on, along with the
		// effective flags.
		boolean requestLoggerEnabled = requestLogger != null ? requestLogger.isEnabled() : false;
		return new ServerPoolInfos(requestLogger != null, requestLoggerEnabled, counters, threads, all, info);
	}

	/**
	 * Appends, then sorts the whole list by server, so the local entry is not guaranteed to come
	 * first.
	 */
	private <T extends ServerRelatedInfo> void joinServerInfo(ArrayList<T> list, Collection<T> info) {
		list.addAll(info);
		Collections.sort(list, ServerRelatedInfo.BY_SERVER_COMPARATOR);
	}

	@POST
	@Path("/status/thread-pool/request-logger-control")
	public Response switchRequestLogger(@Context MyUriBuilder myUriBuilder) {
		final TalreTroPrincipal user = (TalreTroPrincipal) getSecurityContext().getUserPrincipal();
		if(!user.getPermissions().canAccessThreadPool()) {
			throw new UnauthorizedException();
		}
		if(requestLogger == null) {
			throw new NotFoundException("Request logger not available");
		}

		// The new state is the inverse of this node's current state. In clustered mode it is
		// handed to brotherDiscovery instead of being set on the local logger directly. The 303
		// returns the browser to the thread-pool page.
		boolean enable = !requestLogger.isEnabled();
		if(brotherDS == null) {
			requestLogger.setEnabled(enable);
		} else {
			brotherDiscovery.enableRequestLogger(enable);
		}

		URI res = myUriBuilder.fromPath(STATUS_THREAD_POOL_PATH).buildFromEncoded();
		return Response.seeOther(res).build();
	}

	@Path("/status/conn-pool/{companyId}/debug")
	@POST
	public Response enableDebugOnPoolInfo(@PathParam("companyId") String companyId,
										  @QueryParam("local") Boolean localOnly,
										  @FormParam("instance") String instanceIdParam,
										  @Context MyUriBuilder myUriBuilder) {
		LOG.debug("enableDebugOnPoolInfo(companyId={}, localOnly={}, instanceIdParam={}, myUriBuilder={})",
				companyId, localOnly, instanceIdParam, myUriBuilder);

		final TalreTroPrincipal user = (TalreTroPrincipal) getSecurityContext().getUserPrincipal();
		// Access permission is checked first and its absence throws UnauthorizedException. Access
		// without manage permission gets a bare 403.
		if (!user.getPermissions().canAccessConnPool()) {
			throw new UnauthorizedException();
		}
		if (user.getPermissions().canManageConnPool()) {
			// Instance admins target the instance from the form; everyone else targets the current
			// instance. The debug call covers every pool key the local manager has for that
			// instance and company.
			final String instanceId = user.isInstanceAdmin() ? instanceIdParam : instanceNameProvider.getCurrent();

			if (instanceRegistry != null && instanceRegistry.get(instanceId) == null) {
				return Response.status(Response.Status.NOT_FOUND).entity(String.format("Instance '%s' not found", instanceId)).build();
			}
			ServerDbConnManager serverConnManager = databaseManager.getServerConnManager();
			List<String> pools = serverConnManager.getKeyForCombination(instanceId, companyId);
			for (String pool: pools) {
				serverConnManager.debug(pool);
			}
			final URI res = myUriBuilder.fromPath("/status/conn-pool").buildFromEncoded();
			LOG.debug("Forwarding to {}", res);
			return Response.seeOther(res).build();
		}
		return Response.status(Response.Status.FORBIDDEN).build();
	}

	@Path("/status/conn-pool/{companyId}/close")
	@POST
	public Response closePoolInfo(@Context SecurityContext securityContext, @PathParam("companyId") String companyId,
										  @QueryParam("local") Boolean localOnly,
										  @FormParam("instance") String instanceIdParam,
										  @Context MyUriBuilder myUriBuilder) {
		LOG.debug("closePoolInfo(securityContext={}, companyId={}, localOnly={}, instanceIdParam={}, myUriBuilder={})",
				securityContext, companyId, localOnly, instanceIdParam, myUriBuilder);
		final TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();

		// Same permission order as enableDebugOnPoolInfo. A caller with access but without manage
		// permission gets the same redirect, with nothing closed.
		if (!user.getPermissions().canAccessConnPool()) {
			throw new UnauthorizedException();
		}
		if (user.getPermissions().canManageConnPool()) {
			final String instanceId = user.isInstanceAdmin() ? instanceIdParam : instanceNameProvider.getCurrent();

			if (instanceRegistry != null && instanceRegistry.get(instanceId) == null) {
				return Response.status(Response.Status.NOT_FOUND).entity(String.format("Instance '%s' not found", instanceId)).build();
			}
			// Single node: closes local pools for the instance and company. Clustered: closes
			// through brotherDiscovery locally, and through the brothers too unless local=true.
			if (brotherDS == null) {
				databaseManager.getServerConnManager().closeForCombination(instanceId, companyId);
			} else {
				brotherDiscovery.closeConnPool(instanceId, companyId);
				if (!Boolean.TRUE.equals(localOnly)) {
					brotherDS.getProxyBrothers().closeConnPool(instanceId, companyId);						
				}
			}
		}
		final URI res = myUriBuilder.fromPath("/status/conn-pool").buildFromEncoded();
		LOG.debug("Forwarding to {}", res);
		return Response.seeOther(res).build();
	}

	@Path("/status/conn-pool")
	public ConnPoolInfos getConnPoolInfo(@Context SecurityContext securityContext,
										 @QueryParam("local") Boolean localParam,
										 @QueryParam("mode") String modeParam,
										 @QueryParam("instance") String instanceIdParam) {
		LOG.debug("getConnPoolInfo(securityContext={}, localParam={}, modeParam={}, instanceIdParam={})",
				securityContext, localParam, modeParam, instanceIdParam);
		final TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		if (!user.getPermissions().canAccessConnPool()) {
			LOG.warn("User '{}' cannot access connection pools.", user);
			throw new UnauthorizedException();
		}

		final String instanceId;
		// Only instance admins may choose the instance by query parameter; others always see the
		// current instance.
		if (user.isInstanceAdmin()) {
			instanceId = instanceIdParam;
		} else {
			instanceId = instanceNameProvider.getCurrent();
		}
		// The mode string is parsed with valueOfSafe. Pool infos are gathered the same way as in
		// getServerPoolInfo: local only, or local plus brothers sorted by server.
		final ServerDbConnManager.ListMode listMode = ServerDbConnManager.ListMode.valueOfSafe(modeParam);
		Collection<ConnPoolInfo> info;
		if(brotherDS == null) {
			info = Collections.singleton(databaseManager.getServerConnManager().getConnPoolInfo(instanceId, listMode));
		} else {
			ArrayList<ConnPoolInfo> list = new ArrayList<>(brotherDiscovery.getConnPoolInfo(instanceId, listMode));
			if (!Boolean.TRUE.equals(localParam)) {
				joinServerInfo(list, brotherDS.getProxyBrothers().getConnPoolInfo(instanceId, listMode));
			}
			info = list;
		}
		return new ConnPoolInfos(info);
	}

	@Path("/status/replication")
	public ReplicationInfos getReplication(@Context SecurityContext securityContext) {
		final TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		// The component check comes before the permission check. A missing monitor is therefore
		// reported even to callers who could not see the status.
		if (couchDbReplicationMonitor == null) {
			throw new WSServerRTException(String.format("Missing component %s", CouchDbReplicationMonitor.class.getSimpleName()));
		}
		if(!user.getPermissions().canAccessReplicationStatus()) {
			throw new UnauthorizedException();
		}
		Collection<ReplicationInfo> infos = couchDbReplicationMonitor.getStatus();
		return new ReplicationInfos(infos);
	}

	@Path(STATUS_WEB_HOOKS_PATH)
	public WebHooksInfo getWebHooks(@Context SecurityContext securityContext, @QueryParam("local") boolean localParam,
									@QueryParam("mode") String modeParam) {
		final TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		if(!user.isInstanceAdmin()) {
			throw new UnauthorizedException();
		}
		// Restricted to instance admins. Single node: one info built for "localhost", and the mode
		// is not used. Clustered: proxyAll, which includes this node, supplies every node's info,
		// sorted by server. The boolean tells the view whether NORMAL mode was chosen.
		final HookProcessor.ListMode listMode = HookProcessor.ListMode.valueOfSafe(modeParam);
		Collection<WebHookInfo> info;
		if(brotherDS == null) {
			info = Collections.singleton(BrotherDiscoveryImpl.createWebHookInfo("localhost"));
		} else {
			List<WebHookInfo> list = new ArrayList<>(brotherDS.getProxyAll().getWebHookInfo(listMode));
			Collections.sort(list, ServerRelatedInfo.BY_SERVER_COMPARATOR);
			info = list;
		}
		return new WebHooksInfo(listMode == HookProcessor.ListMode.NORMAL, info);
	}

	@POST
	@Path(STATUS_WEB_HOOKS_CONTROL_PATH)
	public Response postWebHooksControl(@Context MyUriBuilder myUriBuilder,
										@FormParam("elect") String electParam,
										@FormParam("restart") String restartParam) {
		final TalreTroPrincipal user = (TalreTroPrincipal) getSecurityContext().getUserPrincipal();
		if(!user.isInstanceAdmin()) {
			throw new UnauthorizedException();
		}
		// elect restarts the changes watcher with false and restart with true. If both are sent,
		// elect wins. Without brotherDS nothing happens, but the redirect still returns to the
		// web-hooks page.
		if(brotherDS != null) {
			if(electParam != null) {
				brotherDS.getProxyAll().restartChangesWatcher(false);
			} else if(restartParam != null) {
				brotherDS.getProxyAll().restartChangesWatcher(true);
			}
		}
		final URI res = myUriBuilder.fromPath(STATUS_WEB_HOOKS_PATH).buildFromEncoded();
		return Response.seeOther(res).build();
	}
	
	@Path(LICENSE_PATH)
	public LicenseWrapper getLicence(@Context SecurityContext securityContext) throws VerificatorException {
		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		// Both the group and the license come from the caller's license group. The child container
		// seeded with license, context and group builds a GroupLicenseResource, returned as a
		// LicenseWrapper.
		GroupInfo group = databaseManager.findGroup(user.getUserInfo().getLicenseGroup(), user);

		License license = CsLicenseHelper.instance(user.getUserInfo().getLicenseGroup()).getApplicationLicense();
		return (LicenseWrapper) FlexiContainer
				.getChildContainer(license, securityContext, group).createComponent(GroupLicenseResource.class);
	}

	@Path(LICENSE_PATH_V2)
	public LicenseWrapper getLicenceV2(@Context SecurityContext securityContext, @Context HttpServletRequest request) throws VerificatorException {
		initiApiHelperV2(request);
		return getLicence(securityContext);
	}

	@Path(LICENSE_PATH_V3)
	public LicenseWrapper getLicenceV3(@Context SecurityContext securityContext) throws VerificatorException {
		ApiHelper.setV3Api(Boolean.TRUE);
		return getLicence(securityContext);
	}

	@Path(DEFAULT_LICENSE_PATH)
	public GroupLicenseResource getDefaultLicense(@Context SecurityContext securityContext) throws VerificatorException {
		final TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		
    	final CentralServerDatabase csDatabase = databaseManager.getCentralServerDatabase();
    	final OpaqueId defaultSkupina = csDatabase.getDefaultGroup();
    	// findGroup with the user returns null when the default group is hidden from this caller.
    	// That case becomes a localized 403 before any license is read.
    	final GroupInfo skupina = csDatabase.findGroup(defaultSkupina, user);
    	if (skupina == null) {
    		throw new LocalizedBusinessException(Response.Status.FORBIDDEN, "defaultGroupNotVisible",
    				"Výchozí skupina je viditelná pouze pro uživatele ve výchozí skupině.");
    	}
		final License license = CsLicenseHelper.instance(defaultSkupina).getApplicationLicense();
		return (GroupLicenseResource) FlexiContainer
				.getChildContainer(license, securityContext, skupina).createComponent(GroupLicenseResource.class);
	}
	
	@Path(DEFAULT_LICENSE_PATH_V2)
	public GroupLicenseResource getDefaultLicenseV2(@Context SecurityContext securityContext, @Context HttpServletRequest request) throws VerificatorException {
		initiApiHelperV2(request);
		return getDefaultLicense(securityContext);
	}

	@Path(DEFAULT_LICENSE_PATH_V3)
	public GroupLicenseResource getDefaultLicenseV3(@Context SecurityContext securityContext) throws VerificatorException {
		ApiHelper.setV3Api(Boolean.TRUE);
		return getDefaultLicense(securityContext);
	}

	@Path("/start")
	@Produces(MediaType.TEXT_HTML)
	@GET
	public Response getAutoStart(@Context SecurityContext securityContext,
			@Context HttpServletRequest request, @Context MyUriBuilder myUriBuilder) throws Exception {
		String companyId = null;

		// Before the server is initialized there are no companies to open, so the client's root is
		// used.
		if (!adminHelper.isServerInitialized()) {
			final URI res = myUriBuilder.fromPath(AppConstants.getWuiPath()).buildFromEncoded();
			return Response.temporaryRedirect(res).build();
		}

		// Takes the first startCompanyId cookie, matched case-insensitively. getCookies() returns
		// null when the request has none.
		if(request.getCookies() != null) {
			for(Cookie c: request.getCookies()) {
				if(START_COOKIE_NAME.equalsIgnoreCase(c.getName())) {
					companyId = c.getValue();
					break;
				}
			}
		}
		final TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		if (companyId != null) {
			// The cookie's company is kept only if checkAccess returns info. A company in DELETING
			// state is dropped silently, and any other state exception propagates.
			try {
				final DatabaseInfo info = companyManager.checkAccess(user, companyId, false, true);
				if(info == null) {
					companyId = null;
				}
			} catch (CompanyStateException e) {
				if(e.getState() == DatabaseInfo.DB_STAV.DELETING) {
					companyId = null;
				} else {
					throw e;
				}
			}
		}

		if(companyId != null) {
			// Redirects straight into the remembered company under the web client path.
			// buildFromEncoded inserts the id as already encoded.
			final URI res = myUriBuilder.fromPath(AppConstants.getWuiPath() + "/{companyId}").buildFromEncoded(companyId);
			return Response.temporaryRedirect(res).build();
		}
		final Collection<DatabaseInfo> infos = companyManager.listCompanies(user, AbstractCompaniesResource.ListingMode.NORMAL);
		// With exactly one visible company that company opens. With zero or two or more, the
		// client root opens and the user chooses.
		if(infos.size() == 1) {
			final URI res = myUriBuilder.fromPath(AppConstants.getWuiPath() + "/{companyId}").buildFromEncoded(infos.iterator().next().getDbNazev());
			return Response.temporaryRedirect(res).build();
		}
		final URI res = myUriBuilder.fromPath(AppConstants.getWuiPath()).buildFromEncoded();
		return Response.temporaryRedirect(res).build();
	}

	@Path("/c")
	public CompaniesResource getCompanies(@Context SecurityContext securityContext, @Context Locale locale) {
		return (CompaniesResource) FlexiContainer.getChildContainer(
				securityContext, locale, companyManager.getBundleAccessor(locale)).createComponent(CompaniesResource.class);
	}

	@Path("/v3/c")
	public CompaniesV3Resource getCompaniesV3(@Context SecurityContext securityContext, @Context Locale locale) {
		// The license check runs before the V3 flag is set, so an unlicensed call leaves the flag
		// untouched. The v2 locator below uses the same order.
		if (!CsLicenseHelper.instance(securityContext).isFlexiAppSupported()) {
			throw new PaymentRequiredException();
		}
		ApiHelper.setV3Api(Boolean.TRUE);
		return (CompaniesV3Resource) FlexiContainer.getChildContainer(
				securityContext, locale, companyManager.getBundleAccessor(locale)).createComponent(CompaniesV3Resource.class);
	}

	@Path("/v2/c")
	public CompaniesV2Resource getCompaniesV2(@Context SecurityContext securityContext, @Context Locale locale, @Context HttpServletRequest request) {
		if (!CsLicenseHelper.instance(securityContext).isFlexiAppSupported()) {
			throw new PaymentRequiredException();
		}
		initiApiHelperV2(request);
		return (CompaniesV2Resource) FlexiContainer.getChildContainer(
				securityContext, locale, companyManager.getBundleAccessor(locale)).createComponent(CompaniesV2Resource.class);
	}

	@Path("/flexi-cdn/{fileName: .*}")
	@Produces("*/*")
	@GET
	public Object getFlexiCDN(@PathParam("fileName") String fileName, @Context HttpServletRequest request) throws IOException, JSONException {
		// The ".*" template also matches an empty remainder, which is rejected here.
		if (StringUtils.isEmpty(fileName)) {
			throw new NotFoundException(fileName);
		}

		// The extension is taken from the original request path and re-appended when fileName
		// lacks it. For example, an original path ending "app/main.js" with fileName "app/main"
		// fetches "app/main.js".
		String extension = WSStringUtils.substringAfterLast(MyUriConnegFilter.getOriginalPath(), ".");
		String dotExtension = "." + extension;
		if (StringUtils.isNotEmpty(extension) && !fileName.endsWith(dotExtension)) {
			fileName += dotExtension;
		}

		String fileUrl = FLEXI_CF_URL + getFlexiVersion(request) + "/" + fileName;
		CDNOutput output = new CDNOutput(request, fileUrl);
		// 304 passes the CDN headers through with no body. 403 and 404 both become
		// NotFoundException. Any other status is passed through with every header, and the
		// CDNOutput as the body.
		switch (output.getStatusCode()) {
			case 304: {
				Response.ResponseBuilder notModified = Response.notModified();
				copyAllHeaders(output, notModified);
				return notModified.build();
			}
			case 403:
			case 404:
				throw new NotFoundException();
			default: {
				Response.ResponseBuilder response = Response.status(output.getStatusCode());
				copyAllHeaders(output, response);
				return response.entity(output).build();
			}
		}
	}

	private void copyAllHeaders(CDNOutput output, Response.ResponseBuilder responseBuilder) {
		// Copies every CDN response header unchanged, in the CDN's order.
		output.getResponseHeaders().forEach(header -> responseBuilder.header(header.getName(), header.getValue()));
	}

	/**
	 * vraci NewCookie se specifikovanou verzi nebo vraci nulovy cookie pokud je verze null nebo prazdna
	 * (a smaze tak cookie verze)
	 */
	private NewCookie getVersionCookie(String version) {
		// Path "/", cookie version 1, not secure. Max age 0 with a null value tells the browser to
		// drop the cookie.
		if (version != null && !version.isEmpty()) {
			return new NewCookie(FLEXI_VERSION_COOKIE, version, "/", null, 1, "", COOKIE_MAX_AGE, false);
		} else {
			return new NewCookie(FLEXI_VERSION_COOKIE, null, "/", null, 1, "", 0, false);
		}
	}

	private NewCookie getChannelCookie(String channel) {
		// An empty channel is not deleted. It is stored as "none" for the full lifetime, so an
		// explicit opt-out of the new-UI default persists.
		if (channel != null && !channel.isEmpty()) {
			return new NewCookie(FLEXI_CHANNEL_COOKIE, channel, "/", null, 1, "", COOKIE_MAX_AGE, false);
		} else {
			return new NewCookie(FLEXI_CHANNEL_COOKIE, CHANNEL_NONE, "/", null, 1, "", COOKIE_MAX_AGE, false);
		}
	}

	private String getFlexiCookieChannel(HttpServletRequest request) {
		// Returns the first case-insensitive match, or null when there is no cookie or no match.
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (FLEXI_CHANNEL_COOKIE.equalsIgnoreCase(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	private NewCookie getTranslationModeCookie(boolean enabled) {
		// Disabling sends "false" with max age 0, which removes the cookie. The reader treats a
		// missing cookie as disabled anyway.
		if (enabled) {
			return new NewCookie(TRANSLATION_MODE_COOKIE, "true", "/", null, 1, "", COOKIE_MAX_AGE, false);
		} else {
			return new NewCookie(TRANSLATION_MODE_COOKIE, "false", "/", null, 1, "", 0, false);
		}
	}

	private NewCookie getDeveloperModeCookie(boolean enabled) {
		if (enabled) {
			return new NewCookie(DEVELOPER_MODE_COOKIE, "true", "/", null, 1, "", COOKIE_MAX_AGE, false);
		} else {
			return new NewCookie(DEVELOPER_MODE_COOKIE, "false", "/", null, 1, "", 0, false);
		}
	}

	/**
	 * Serves the web client shell. Unsupported licenses go to the old login page. Otherwise
	 * pending query parameters are turned into cookies by redirect, the mode flags are set from
	 * cookies, and index HTML is fetched for the resolved version and rendered through flexi.ftl.
	 */
	private Object serveFlexiApp(SecurityContext securityContext, MyUriBuilder myUriBuilder, HttpServletRequest request) {
		CsLicenseHelper licenseHelper = CsLicenseHelper.instance(securityContext);
		if (!licenseHelper.isFlexiAppSupported()) {
			return createResponseLoginOldWui(myUriBuilder);
		}
		
		// The redirect target is the same request URI and query, so the parameter handling below
		// can remove single parameters from it.
		UriBuilder uriBuilder = myUriBuilder.fromPath(request.getRequestURI()).replaceQuery(request.getQueryString());

		// Handle parameters and redirect if needed
		Response redirectResponse = processParametersAndHandleRedirect(request, uriBuilder);
		if (redirectResponse != null) {
			return redirectResponse;
		}

		ApiHelper.setTranslationMode(isTranslationModeEnabled(request));
		ApiHelper.setDeveloperMode(isDeveloperModeEnabled(request));
		String indexHtml = "";
		try {
			String flexiVersion = getFlexiVersion(request);
			String resourceBaseUrl = FLEXI_CF_URL + flexiVersion + "/";
			// Root-relative references are pointed at the CDN version folder; e.g.
			// href="/main.css" becomes href="<base><version>/main.css". A commented-out "//
			// window.resourceBaseUrl = ..." line becomes a live assignment of that base.
			indexHtml = getFlexiTextFile(flexiVersion + "/" + AppConstants.getIndexHtml())
					.replaceAll("href=\"/", "href=\"" + resourceBaseUrl)
					.replaceAll("src=\"/", "src=\"" + resourceBaseUrl)
					.replaceAll("url\\(\"/", "url(\"" + resourceBaseUrl)
					.replaceAll("// window.resourceBaseUrl = .*", "window.resourceBaseUrl = \"" + resourceBaseUrl + "\";");
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			// With a version cookie, the redirect deletes it so the next request resolves the
			// version from versions JSON. Without one, the shell renders with empty HTML.
			if (getFlexiCookieVersion(request) != null) {
				// zkusime vymazat verzi a nacist znovu
				return Response.seeOther(uriBuilder.build())
						.cookie(getVersionCookie(null))
						.build();
			}
		}

		return new Viewable("/flexi.ftl", indexHtml);
	}

	private String replacePathPrefix(String path, String oldPrefix, String newPrefix) {
		// Replaces only a leading prefix, e.g. "/flexi/invoices" becomes "/app/invoices". Other
		// paths are returned unchanged.
		if (path.startsWith(oldPrefix)) {
			return newPrefix + path.substring(oldPrefix.length());
		}
		return path;
	}

	@Path("/flexi")
	@Produces(MediaType.TEXT_HTML)
	@GET
	public Object getFlexiRoot(@Context SecurityContext securityContext, @Context MyUriBuilder myUriBuilder, @Context HttpServletRequest request) {
		// When the configured client path is not /flexi, the same path is redirected under /app
		// with its query. getAppRoot does the mirror image, so only the configured prefix serves
		// the app.
		if (!"/flexi".equals(AppConstants.getWuiPath())) {
			String newPath = replacePathPrefix(request.getRequestURI(), "/flexi", "/app");
			return Response.seeOther(myUriBuilder.fromPath(newPath)
					.replaceQuery(request.getQueryString()).build()).build();
		}

		return serveFlexiApp(securityContext, myUriBuilder, request);
	}

	/**
	 * Any of version, channel, translate or dev that is present (even empty) becomes a cookie and
	 * is removed from the URL. One 303 then carries all the cookies, so the app loads from a clean
	 * URL. For example, ?version=abc&dev=true&page=2 redirects to ?page=2 with both cookies set.
	 */
	private Response processParametersAndHandleRedirect(HttpServletRequest request, UriBuilder uriBuilder) {
		boolean needsRedirect = false; 
		NewCookie versionCookie = null;
		NewCookie translationModeCookie = null;
		NewCookie developerModeCookie = null;
		NewCookie channelCookie = null;

		// 1. Handle Version
		String requestedVersion = request.getParameter(VERSION_PARAM);
		if (requestedVersion != null) {
			versionCookie = getVersionCookie(requestedVersion);
			// JAX-RS UriBuilder removes every value of a query parameter when it is given null
			// values.
			uriBuilder.replaceQueryParam(VERSION_PARAM, (Object[]) null);
			needsRedirect = true;
		}

		// 2. Handle Channel
		String channelParam = request.getParameter(CHANNEL_PARAM);
		if (channelParam != null) {
			channelCookie = getChannelCookie(channelParam);
			uriBuilder.replaceQueryParam(CHANNEL_PARAM, (Object[]) null);
			needsRedirect = true;
		}

		// 3. Handle Translation Mode
		String translationMode = request.getParameter(TRANSLATION_MODE_PARAM);
		if (translationMode != null) {
			// Boolean.parseBoolean accepts only "true", ignoring case. Any other value, such as
			// "1" or "yes", produces the deleting cookie.
			boolean enable = Boolean.parseBoolean(translationMode);
			translationModeCookie = getTranslationModeCookie(enable);
			uriBuilder.replaceQueryParam(TRANSLATION_MODE_PARAM, (Object[]) null); // Remove from URL
			needsRedirect = true;
		}

		// 4. Handle Developer Mode
		String developerMode = request.getParameter(DEVELOPER_MODE_PARAM);
		if (developerMode != null) {
			boolean enable = Boolean.parseBoolean(developerMode);
			developerModeCookie = getDeveloperModeCookie(enable);
			uriBuilder.replaceQueryParam(DEVELOPER_MODE_PARAM, (Object[]) null); // Remove from URL
			needsRedirect = true;
		}

		// If any parameter needed handling, create and return the redirect response
		if (needsRedirect) {
			// null tells the caller to go on rendering. A non-null response must be returned at
			// once, since the request URL still contains the parameters.
			URI redirectUri = uriBuilder.build();
			Response.ResponseBuilder responseBuilder = Response.seeOther(redirectUri);
			if (versionCookie != null) {
				responseBuilder.cookie(versionCookie);
			}
			if (translationModeCookie != null) {
				responseBuilder.cookie(translationModeCookie);
			}
			if (developerModeCookie != null) {
				responseBuilder.cookie(developerModeCookie);
			}
			if (channelCookie != null) {
				responseBuilder.cookie(channelCookie);
			}
			LOG.debug("Redirecting to {} after processing parameters.", redirectUri);
			return responseBuilder.build();
		}

		// No parameters processed, return null to continue to the page rendering
		return null;
	}

	private String getFlexiCookieVersion(HttpServletRequest request) {
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (FLEXI_VERSION_COOKIE.equalsIgnoreCase(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Resolves the frontend version. A version cookie wins outright. Otherwise the channel file,
	 * then the default versions file, is searched for the longest key that prefixes the server
	 * version. For example, with server version "4.2.7" and keys "4", "4.2" and "latest", the key
	 * "4.2" is chosen.
	 */
	private String getFlexiVersion(HttpServletRequest request) throws IOException, JSONException {
		String flexiCookieVersion = getFlexiCookieVersion(request);
		if (flexiCookieVersion != null) { //udelej vzdy jen v pripade, ze nema verzi definovanou v cookie
			return flexiCookieVersion;
		}

		String currentServerVersion = TalreTroServer.getVersion(); 
		
		// Načti výchozí versions.json
		String defaultVersionsFile = AppConstants.getVersionsJson();
		
		// Zjisti jestli má uživatel nastaven channel v cookie => zjisti i jaké máme mít channely podle licence

		String channel = resolveChannel(getFlexiCookieChannel(request), CsLicenseHelper.instance(getSecurityContext()), WSCalendarUtil.getActualCalendar());

		// Only lowercase letters and hyphens may go into the file name. Any other channel value
		// falls through to the default file.
		if (channel != null && channel.matches("[-a-z]+")) {
			String channelVersionsFile = defaultVersionsFile.replace(".json", "." + channel + ".json");
			try {
				// Nacti kanalový soubor
				JSONObject channelVersions = new JSONObject(getFlexiTextFile(channelVersionsFile));
				
				// Nejdřív zkusi najít nejdelší matching shodu v kanálu
				String channelKey = (String) channelVersions.keySet().stream()
						.filter(currentServerVersion::startsWith)
						.max(Comparator.comparingInt(String::length))
						.orElseGet(() -> channelVersions.has("latest") ? "latest" : null);
				
				// A channel file with no matching key and no "latest" gives null. That case, like
				// a read or parse failure, falls through to the default file.
				if (channelKey != null) {
					return channelVersions.getString(channelKey);
				}
			} catch (IOException | JSONException e) {
				LOG.warn("Channel '{}' versions file not found, falling back to default.", channel);
			}
		}
		
		// Fallback: použij výchozí versions.json
		JSONObject versions = new JSONObject(getFlexiTextFile(defaultVersionsFile));
		
		// Nejdřív zkusi najít nejdelší matching shodu
		String key = (String) versions.keySet().stream()
				.filter(currentServerVersion::startsWith)
				.max(Comparator.comparingInt(String::length))
				.orElse("latest");

		return versions.getString(key);
	}

	/**
	 * Order matters. The new-UI-only rule beats even a "none" cookie, "none" then opts out, and an
	 * empty cookie defers to isNewUiDefault. Any other cookie value is returned as the channel.
	 * Taking today as a parameter lets the rules be evaluated for any date.
	 */
	static String resolveChannel(String cookieChannel, CsLicenseHelper licenseHelper, Calendar today) {
		if (isNewUiOnly(licenseHelper, today)) {
			return NEW_UI_CHANNEL;
		}

		if (CHANNEL_NONE.equals(cookieChannel)) {
			return null;
		}

		if (StringUtils.isEmpty(cookieChannel)) {
			return isNewUiDefault(licenseHelper, today) ? NEW_UI_CHANNEL : null;
		}

		return cookieChannel;
	}

	static boolean isNewUiDefault(CsLicenseHelper licenseHelper, Calendar today) {
		if (licenseHelper.isValidFrom(NEW_UI_FROM)) {
			return true;
		}

		// A variant with no entry counts as switched. Otherwise the variant's entry is compared
		// with today through WSCalendarUtil.isAfterOrSameDay.
		Calendar variantFrom = NEW_UI_FROM_BY_VARIANT.get(licenseHelper.getVariant());

		return variantFrom == null || WSCalendarUtil.isAfterOrSameDay(variantFrom, today);
	}

	static boolean isNewUiOnly(CsLicenseHelper licenseHelper, Calendar today) {
		// Unlike isNewUiDefault, this method has no license-validity shortcut. A variant missing
		// from the map returns true, so resolveChannel forces the new UI for it whatever the
		// cookie says.
		Calendar variantFrom = NEW_UI_ONLY_FROM_BY_VARIANT.get(licenseHelper.getVariant());

		return variantFrom == null || WSCalendarUtil.isAfterOrSameDay(variantFrom, today);
	}

	private boolean isTranslationModeEnabled(HttpServletRequest request) {
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (TRANSLATION_MODE_COOKIE.equalsIgnoreCase(cookie.getName())) {
					// Only a cookie value of "true", ignoring case, enables the mode. A missing
					// cookie or any other value means disabled.
					return "true".equalsIgnoreCase(cookie.getValue());
				}
			}
		}
		return false; // Default is false
	}

	private boolean isDeveloperModeEnabled(HttpServletRequest request) {
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (DEVELOPER_MODE_COOKIE.equalsIgnoreCase(cookie.getName())) {
					return "true".equalsIgnoreCase(cookie.getValue());
				}
			}
		}
		return false; // Default is false
	}

	/**
	 * Sets the v2 flag together with the translation, developer and with-questions flags taken
	 * from the request. v3 paths set only the V3 flag.
	 */
	private void initiApiHelperV2(HttpServletRequest request) {
		ApiHelper.setV2Api(Boolean.TRUE);
		ApiHelper.setTranslationMode(isTranslationModeEnabled(request));
		ApiHelper.setDeveloperMode(isDeveloperModeEnabled(request));
		ApiHelper.setWithQuestion(isWithQuestions(request));
	}

	private boolean isWithQuestions(HttpServletRequest request) {
		return ActionTool.getBoolean(request, WITH_QUESTIONS);
	}

	private Response createResponseLoginOldWui(MyUriBuilder myUriBuilder) {
		URI uri = myUriBuilder.fromPath("/login-logout/login").build();
		return Response.seeOther(uri).build();
	}

	/**
	 * Any deeper path gets the same shell, so the client routes it. Redirects in getFlexiRoot
	 * reuse the full request URI, so the deep path is kept.
	 */
	@Path("/flexi/{whatever: .*}")
	@Produces(MediaType.TEXT_HTML)
	@GET
	public Object getFlexiSPA(@Context SecurityContext securityContext, @Context MyUriBuilder myUriBuilder, @Context HttpServletRequest request) {
		return getFlexiRoot(securityContext, myUriBuilder, request);
	}

	@Path("/app")
	@Produces(MediaType.TEXT_HTML)
	@GET
	public Object getAppRoot(@Context SecurityContext securityContext, @Context MyUriBuilder myUriBuilder, @Context HttpServletRequest request) {
		if (!"/app".equals(AppConstants.getWuiPath())) {
			String newPath = replacePathPrefix(request.getRequestURI(), "/app", "/flexi");
			return Response.seeOther(myUriBuilder.fromPath(newPath)
					.replaceQuery(request.getQueryString()).build()).build();
		}

		return serveFlexiApp(securityContext, myUriBuilder, request);
	}

	@Path("/app/{whatever: .*}")
	@Produces(MediaType.TEXT_HTML)
	@GET
	public Object getAppSPA(@Context SecurityContext securityContext, @Context MyUriBuilder myUriBuilder, @Context HttpServletRequest request) {
		return getAppRoot(securityContext, myUriBuilder, request);
	}

	private String getFlexiTextFile(String fileName) throws IOException {
		// The HTTP client is fetched from the container on each call. The response is closed by
		// try-with-resources, and the body is decoded as UTF-8.
		CloseableHttpClient client = ((CDNClient) FlexiContainer.getMainComponent(CDNClient.class)).getHttpClient();
		try (CloseableHttpResponse response = client.execute(new HttpGet(FLEXI_CF_URL + fileName))) {
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				throw new ResourceNotFoundException(fileName);
			}
			try (InputStream stream = entity.getContent()) {
				return IOUtils.toString(stream, StandardCharsets.UTF_8);
			}
		}
	}

	@Path("/c-all")
	public CompaniesResource getCompaniesAll(@Context SecurityContext securityContext,
			@Context Locale locale,
			@QueryParam("extendedInfo") Boolean extendedInfo) {
		// extendedInfo=true gives EXTENDED; absent or false gives ALL. The mode is added to the
		// child container, so CompaniesResource receives it by injection.
		return (CompaniesResource) FlexiContainer.getChildContainer(
				securityContext, locale, companyManager.getBundleAccessor(locale))
				.addInstances(Boolean.TRUE.equals(extendedInfo) ? AbstractCompaniesResource.ListingMode.EXTENDED : AbstractCompaniesResource.ListingMode.ALL)
				.createComponent(CompaniesResource.class);
	}

	@Path("/admin")
	public AdminResource getAdmin(@Context SecurityContext securityContext, @Context Locale locale) {
		return (AdminResource) FlexiContainer.getChildContainer(
				securityContext, locale, companyManager.getBundleAccessor(locale)).createComponent(AdminResource.class);
	}

	@Path("/v2/admin")
	public AdminResource getAdminV2(@Context SecurityContext securityContext, @Context Locale locale, @Context HttpServletRequest request) {
		initiApiHelperV2(request);
		return getAdmin(securityContext, locale);
	}

	@Path("/v3/admin")
	public AdminResource getAdminV3(@Context SecurityContext securityContext, @Context Locale locale) {
		ApiHelper.setV3Api(Boolean.TRUE);
		return getAdmin(securityContext, locale);
	}

	@Path("/devdoc/{page}")
	@GET
	@Produces(MediaType.TEXT_HTML)
	public Object getDevDocPage(@PathParam("page") String page, @Context SecurityContext securityContext) {
		if(page == null || page.isEmpty()) {
			return new Viewable("/devdoc/index.ftl", this);
		} else {
			Viewable viewable = new Viewable("/devdoc/" + page + ".ftl", this);
			// Unlike error pages, a devdoc page whose template does not resolve gives 404 rather
			// than a rendering failure.
			if (FreemarkerTemplateProvider.resolveTemplate(viewable.getTemplateName()) == null) {
				throw new NotFoundException();
			}
			return viewable;
		}
	}

	@Path("/help/images/{img}")
	@GET
	@Produces("image/png")
	public Object getHelpImages(@PathParam("img") String img, @Context SecurityContext securityContext)
			throws IOException {
		if(img == null || img.isEmpty()) {
			throw new NotFoundException(img);
		}
		// Reads <img>.png from the classpath help images folder, buffers it fully, and answers
		// with the default expiration header.
		String fileName = "/resources/wshelp/data_cs/images/" + img + ".png";
		InputStream help = getClass().getResourceAsStream(fileName);
		if(help == null) {
			throw new NotFoundException(img);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IOUtils.copy(help, out);
		out.close();
		return Response.ok(out.toByteArray(), "image/png").expires(getDefaultExpiration()).build();
	}

	@Path("/help")
	@GET
	@Produces(MediaType.TEXT_HTML)
	public Object getRootHelp(@Context SecurityContext securityContext) throws IOException {
		// Fixed page name of the help contents page, handled by getHelp.
		return getHelp("obsah_napovedy", securityContext);
	}

	@Path("/help/{page}")
	@GET
	@Produces(MediaType.TEXT_HTML)
	public Object getHelp(@PathParam("page") String page, @Context SecurityContext securityContext) throws IOException {
		int pos;
		if(page == null || page.isEmpty()) {
			throw new NotFoundException(page);
		} else {
			String fileName = "/resources/wshelp/data_cs/" + page + ".html";
			InputStream help = getClass().getResourceAsStream(fileName);
			if(help == null) {
				throw new NotFoundException(page);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			IOUtils.copy(help, out);
			out.close();
			String whole = out.toString("utf-8");
			// 6 and 7 are the lengths of "<body>" and "<title>", so each substring starts just
			// after its opening tag. For example, "<title>Help</title>" gives "Help".
			pos = whole.indexOf("<body>") + 6;
			String content = whole.substring(pos, whole.indexOf("</body>"));
			pos = whole.indexOf("<title>") + 7;
			String title = whole.substring(pos, whole.indexOf("</title>"));

			return new Viewable("/help.ftl", new HelpWrapper(title, content));
		}
	}

	@Path("/devdoc")
	@GET
	@Produces(MediaType.TEXT_HTML)
	public Object getDevDocPageEmpty(@Context SecurityContext securityContext) {
		return getDevDocPage(null, securityContext);
	}

	@GET
	@Path(PING_PATH)
	@Produces("application/json")
	public Response respondToPing() {
		try {
			JSONObject jo = new JSONObject();
			jo.put("success", true);
			// Fixed {"success":true,"responseFrom":"appServer"}. It is also the body returned by
			// /sleep.
			jo.put("responseFrom", "appServer");
			return Response.ok().entity(jo.toString())
					.variant(JerseyConfig.JAVASCRIPT_VARIANT)
					.build();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Path("/sleep")
	@GET
	@Produces("application/json")
	public Object sleepTest(@QueryParam("duration") Double duration) throws InterruptedException, WSBusinessException {
		if(duration == null) {
			throw new WSBusinessException("query parameter 'duration' is missing");
		}
		// duration is in seconds and is multiplied by 1000 for Thread.sleep. The accepted range is
		// 0 to 86400 inclusive; e.g. 1.5 sleeps 1500 ms on the request thread.
		final double maxValue = TimeUnit.HOURS.toSeconds(24);
		if(duration < 0 || duration > maxValue) {
			throw new WSBusinessException("query parameter 'duration' out of range: 0.0 - " + maxValue + " [ms]");
		}
		Thread.sleep((long) (duration * 1000));
		return respondToPing();
	}

	@GET
	@Path("/reply")
	@Produces("application/json")
	public Object responseTest(@QueryParam("length") Integer length) throws WSBusinessException {
		if(length == null) {
			throw new WSBusinessException("query parameter 'length' is missing");
		}
		// 64 × 1024 × 1024 = 67,108,864 characters at most.
		final int maxValue = 64 * 1024 * 1024;
		if(length < 0 || length > maxValue) {
			throw new WSBusinessException("query parameter 'length' out of range: 0 - " + maxValue + " [characters]");
		}
		StringBuilder text = new StringBuilder(length);

		// Whole blocks of ten digits, then the first length % 10 digits. For example, length 23
		// gives two blocks plus "012".
		for (int i = 0; i < length / 10; i++) {
			text.append("0123456789");
		}
		text.append("0123456789".substring(0, length % 10));
		try {
			JSONObject jo = new JSONObject();
			jo.put("success", true);
			jo.put("content", text.toString());
			return Response.ok().entity(jo.toString())
					.variant(JerseyConfig.JAVASCRIPT_VARIANT)
					.build();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@PUT
	@Path("/echo")
	@Consumes({ MediaType.APPLICATION_XML, MediaType.TEXT_XML })
    public Response echoXml(@Context Request request, @Context HttpHeaders headers, @Context UriInfo uriInfo, 
		final InputStream data) throws Exception {
		
        // Picks JSON or XML from the Accept header. If neither is acceptable, ImportResultWriter
        // supplies the refusal response.
        final Variant responseVariant = request.selectVariant(ImportResultWriter.JSON_OR_XML_VARIANTS);
        if (responseVariant == null) {
            return ImportResultWriter.onlyJsonOrXmlAcceptable();
        }

        String entity;
		try (ByteArrayOutputStream result = new ByteArrayOutputStream()) {
	        final DataWriter writer = MediaType.APPLICATION_JSON_TYPE.equals(responseVariant.getMediaType())
	            ? new JSONDataWriter(new OutputStreamWriter(result, StandardCharsets.UTF_8), null)
	            : new XMLDataWriter(WSToXml.createXMLStreamWriter(result), null);
	        // Echoes the text of the first <message> element inside an echoResponse object. With
	        // no such element the object is empty. The writer is closed in finally so everything
	        // is flushed before the bytes are read.
	        try {
	        	final Document dom = WSXMLLoader.getDOM(data);
		        NodeList elements = dom.getElementsByTagName("message");
	            
	            writer.startObject("echoResponse");
	            if (elements.getLength() >= 1) {
		            writer.value("message", elements.item(0).getTextContent());
	            }
	            writer.endObject();
	        } finally {
	            writer.close();
	        }
			entity = new String(result.toByteArray(), StandardCharsets.UTF_8);
		}
        return Response.ok().entity(entity).variant(responseVariant).build();
	}

	@PUT
	@Path("/echo")
	@Consumes({ MediaType.APPLICATION_JSON, "text/javascript" })
	public Response echoJson(@Context Request request, @Context HttpHeaders headers, @Context UriInfo uriInfo,
			final byte[] data) throws Exception {
		// JSON input is converted to an XML stream and then handled exactly like XML. The POST
		// variants behave the same as PUT.
		return echoXml(request, headers, uriInfo, WSFromJSON.fromJsonToXmlStream(data));
	}

	@POST
	@Path("/echo")
	@Consumes({ MediaType.APPLICATION_XML, MediaType.TEXT_XML })
	public Response echoXmlPost(@Context Request request, @Context HttpHeaders headers, @Context UriInfo uriInfo,
			final InputStream data) throws Exception {
		return echoXml(request, headers, uriInfo, data);
	}

	@POST
	@Path("/echo")
	@Consumes({ MediaType.APPLICATION_JSON, "text/javascript" })
	public Response echoJsonPost(@Context Request request, @Context HttpHeaders headers, @Context UriInfo uriInfo,
			final byte[] data) throws Exception {
		return echoXml(request, headers, uriInfo, WSFromJSON.fromJsonToXmlStream(data));
	}

	@Override
	public URI getOwnURI(UriInfo uriInfo) {
		// Always "/", whatever the UriInfo holds.
		return UriBuilder.fromPath("/").buildFromEncoded();
	}

	@Override
	public Collection<WebDavObj> getWebDavList() {
		// Lists the WebDAV children c, u and g, matching the /c, /u and /g locators.
		return Arrays.asList(
				new WebDavObjSimple("c", "c"), 
				new WebDavObjSimple("u", "u"), 
				new WebDavObjSimple("g", "g")
		);
	}
	
	/**
	 * Exposed as bean properties of this resource, which is the model passed to the error and
	 * devdoc templates.
	 */
	public VariableProvider getVariables() {
		return databaseManager.getVariables();
	}

	public boolean getCloudEnabled() {
		return Cloud.isCloud();
	}

	public boolean getUseSSO() {
		// Returns false when there is no global auth information.
		AuthInformation auth = databaseManager.getGlobalAuthInformation();
		if (auth != null) {
			return auth.useSSO;
		}
		return false;
	}

	private static void ensureCloudOrSnapshot() throws WSNotAuthorizedOperationException {
		// Allowed in the cloud or in snapshot and alpha builds. Otherwise the statistics locators
		// throw before their resource is built.
		if(!WSUtils.isCloud() && !TalreTroServer.isSnapshotOrAlphaVersion()) {
			throw new WSNotAuthorizedOperationException("Feature only enabled in cloud");
		}
	}

	@Path("/status/api-usage")
	public ApiStatsOneResource getApiStats(@Context SecurityContext securityContext) throws WSNotAuthorizedOperationException {
		ensureCloudOrSnapshot();
		// The "one" statistics resources are scoped to the current instance; the "all" ones get no
		// instance.
		return new ApiStatsOneResource(securityContext, instanceNameProvider.getCurrent());
	}

	@Path("/status/api-usage-all")
	public ApiStatsAllResource getApiStatsAll(@Context SecurityContext securityContext) throws WSNotAuthorizedOperationException {
		ensureCloudOrSnapshot();
		return new ApiStatsAllResource(securityContext);
	}

	@Path("/status/db-usage")
	public DbStatsOneResource getDbStats(@Context SecurityContext securityContext) throws WSNotAuthorizedOperationException {
		ensureCloudOrSnapshot();
		return new DbStatsOneResource(securityContext, instanceNameProvider.getCurrent());
	}

	@Path("/status/db-usage-all")
	public DbStatsAllResource getDbStatsAll(@Context SecurityContext securityContext) throws WSNotAuthorizedOperationException {
		ensureCloudOrSnapshot();
		return new DbStatsAllResource(securityContext);
	}

	@GET
	@Path(CONSTANTS_PATH)
	public Constants getConstants() {
		List<Constant> c = new ArrayList<>();
		// A single named constant, sent as its decimal string.
		String generatedPoldoklCisloRadky = String.valueOf(9984);
		c.add(new Constant("generatedPoldoklCisloRadkyIndex", generatedPoldoklCisloRadky));
		return new Constants(c);
	}

	@GET
	@Path(CONSTANTS_PATH_V2)
	public Constants getConstantsV2(@Context HttpServletRequest request) {
		// The v2 flags are set first, then the unversioned constants are returned unchanged.
		initiApiHelperV2(request);

		return getConstants();
	}

	@GET
	@Path(CONSTANTS_PATH_V3)
	public Constants getConstantsV3() {
		ApiHelper.setV3Api(Boolean.TRUE);
		return getConstants();
	}
}
