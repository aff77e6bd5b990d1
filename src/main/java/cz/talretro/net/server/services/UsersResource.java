/*
 * Serves the user list and user creation over JAX-RS. Reads go through getList, which picks a
 * database listing by the ListingMode given to the constructor. That listing feeds the HTML view,
 * the XML/JSON marshalling of this object and the WebDAV list, and a path segment below is
 * resolved to a UserResource. Creation arrives by PUT or POST as query parameters or as an
 * XML/JSON body, never both. Each creation request that passes its own input checks ends in
 * createUserFromInfo, which checks the caller's rights, validates name and email, optionally
 * extends the licence, stores the record and then sets the password. A separate endpoint clears
 * another user's OTP secret to turn two-factor login off.
 */
package cz.talretro.net.server.services;

import com.sun.jersey.api.view.ImplicitProduces;
import com.sun.jersey.api.view.Viewable;

import cz.talretro.api.BundleAccessor;
import cz.talretro.api.DataType;
import cz.talretro.api.NamedUserType;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.api.UnauthorizedException;
import cz.talretro.auth.totp.OTPInfo;
import cz.talretro.net.server.DatabaseManager;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.net.server.action.OwnUrlable;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.http.JerseyConfig;
import cz.talretro.net.server.http.LocaleResolver;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.http.error.UserNotFoundException;
import cz.talretro.net.server.login.UserLoginManager;
import cz.talretro.net.server.services.carddav.WebDavObjHelper;
import cz.talretro.net.server.services.readers.UserInfoXmlReaderProvider;
import cz.talretro.service.EnabledAuthAbilities;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.exception.NamedUsersLimitExceededException;
import cz.talretro.service.exception.WSUserEmailDuplicatedException;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSFromJSON;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.WSValidationUtil;
import cz.talretro.util.WSXMLLoader;
import cz.talretro.util.WSXMLUncorrectException;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.UserInfoWithPassword;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

/**
 * Seznam uživatelů, možnost přidat uživatele.
 */
@ImplicitProduces("text/html")
@XmlRootElement(name = "users")
public class UsersResource extends AbstractResource<UsersResource.UserInfoWebDav> implements Documentable, OwnUrlable {
	/**
	 * Selects which listing getList returns: SYSTEM and DELETED use their own database queries,
	 * DETAILED and DETAILED_WITH_GROUP enrich the normal list, and NORMAL falls to the default
	 * branch.
	 */
	public static enum ListingMode { NORMAL, DELETED, SYSTEM, DETAILED, DETAILED_WITH_GROUP }

	@Override
	public String getName() {
		// Looks the bundle up again through companyManager with the current locale rather than
		// using the cached bundleAccessor field, then prefixes the literal "!!!" to the
		// "users.title" dialog title.
		return "!!!" + companyManager.getBundleAccessor(locale).getDialogTitle("users.title");
	}

	@Override
	public String getShortName() {
		// Returns a bundle key, not a translated text.
		return "users.goBack";
	}

	/**
	 * Source of bundle accessors and localized messages; it is null after the no-argument
	 * constructor, so every method that reads it needs the four-argument constructor.
	 */
	private CompanyManager companyManager;

	/**
	 * Resolved once in the constructor for the constructor's locale and handed out unchanged by
	 * getBundleAccessor.
	 */
	private BundleAccessor bundleAccessor;

	private Locale locale;
	/**
	 * Read by getList on every call; it must be non-null there, because a switch on a null enum
	 * throws NullPointerException.
	 */
	private ListingMode mode;

	/**
	 * Adapts a UserInfo to the WebDAV helper so the same user list can be served as WebDAV
	 * objects.
	 */
	public static class UserInfoWebDav extends WebDavObjHelper {
		private UserInfo userInfo;

		public UserInfoWebDav(UserInfo userInfo) {
			this.userInfo = userInfo;
		}

		@Override
		public String getKod() {
			// getKod is answered with the login username, so the WebDAV key matches the id used in
			// "/u/{id}" paths.
			return userInfo.getUsername();
		}

		@Override
		public String getNazev() {
			return userInfo.getFullName();
		}
	}

	public UsersResource(SecurityContext securityContext, CompanyManager companyManager, Locale locale, ListingMode mode) {
		super(securityContext);
		this.companyManager = companyManager;
		this.locale = locale;
		// The bundle accessor is derived here from companyManager, so companyManager must be
		// non-null when this constructor runs.
		this.bundleAccessor = companyManager.getBundleAccessor(locale);
		this.mode = mode;
	}

	public UsersResource() {
		// Leaves companyManager, locale, bundleAccessor and mode null; getList, getName and the
		// creation endpoints all depend on them.
		super();
	}

	@Override
	public Collection<DataType> getSupportedFormats() {
		// Builds a fresh mutable list on each call, so callers may change it without affecting
		// later calls.
		return new ArrayList<DataType>(Arrays.asList(DataType.xml, DataType.json));
	}

	public BundleAccessor getBundleAccessor() {
		return this.bundleAccessor;
	}

	@GET
	@Produces(MediaType.TEXT_HTML)
	public Response getHtml() {
		// Renders the index template with this resource as the model, so the template reads the
		// list through getList in the current mode.
		return Response.ok().variant(JerseyConfig.HTML_TEXT_VARIANT).entity(new Viewable("/cz/talretro/net/server/services/UsersResource/index", this)).build();
	}

	@GET
	public UsersResource getXML() {
		// Returning this lets JAX-RS marshal the object under the "users" root element, with each
		// entry from getList written as a "user" element.
		return this;
	}

	@XmlElement(name = "user")
	public Collection<UserInfo> getList() {
		// The principal is cast without a check; every branch below needs it to be a
		// TalreTroPrincipal.
		TalreTroPrincipal user = (TalreTroPrincipal)getSecurityContext().getUserPrincipal();
		boolean withGroupInfo = false;
		// SYSTEM and DELETED return at once; DETAILED_WITH_GROUP sets the group flag and breaks,
		// DETAILED just breaks, and both continue to the enriched listing after the switch.
		switch (mode) {
			case SYSTEM:
				return DatabaseManagerFactory.instance().listSystemUsers(user);
			case DELETED:
				return DatabaseManagerFactory.instance().listDeletedUsers(user);
			case DETAILED_WITH_GROUP:
				withGroupInfo = true;
				break;
			case DETAILED:
				break;
			default:
				// NORMAL and any mode without its own case land here; within this method only this
				// branch clears the 2FA field.
				List<UserInfo> userInfos = DatabaseManagerFactory.instance().listUsers(user);
				if (!user.getUserInfo().isChangePassword()) {
					// Skryje informace o 2FA, pokud uzivatel nema pravo menit hesla
					userInfos.forEach(userInfo -> userInfo.setTwoPhaseAuthEnabled(null));
				}
				return userInfos;
		}
		// Reached only from the two DETAILED modes; addDetailToUserInfo receives the whole list,
		// the requesting principal and the flag, for example true for DETAILED_WITH_GROUP.
		DatabaseManager dbManager = DatabaseManagerFactory.instance();
		List<UserInfo> users = dbManager.listUsers(user);
		UserResource.addDetailToUserInfo(users, user, withGroupInfo);
		return users;
	}

	@Override
	public Collection<UserInfoWebDav> getWebDavList() {
		// Calls getList, so the WebDAV view follows the same mode and the same 2FA clearing as the
		// XML listing.
		Collection<UserInfoWebDav> users = new ArrayList<UserInfoWebDav>();
		for (UserInfo userInfo : getList())
			users.add(new UserInfoWebDav(userInfo));
		return users;
	}

	@Path("/{userId}")
	public UserResource getUser(@Context SecurityContext securityContext, @Context HttpHeaders httpHeaders, @PathParam("userId") String userId) {
		TalreTroPrincipal user = (TalreTroPrincipal)securityContext.getUserPrincipal();
		// The lookup gets the requesting principal along with the id; a null result becomes
		// UserNotFoundException, so a missing user never reaches UserResource.
		UserInfo userInfo = DatabaseManagerFactory.instance().findUser(user, userId);
		if (userInfo == null)
			throw new UserNotFoundException(userId);
		// The UserResource is created by a child container built from this request's security
		// context and the found UserInfo, so the sub-resource is bound to that user.
		return FlexiContainer.getChildContainer(securityContext, userInfo).createComponent(UserResource.class);
	}

	/**
	 * Vrátí URI tohoto zdroje.
	 */
	@Override
	public URI getOwnURI(final UriInfo uriInfo) {
		// Always the fixed path "/u", whatever the request URI is; the Location header built after
		// creation uses the same prefix as "/u/{id}".
		return UriBuilder.fromPath("/u").buildFromEncoded();
	}

	@PUT
	public Response createUser(@QueryParam("jmeno") String jmeno, @QueryParam("given_name") String givenName, @QueryParam("family_name") String familyName, @QueryParam("heslo") String heslo, @QueryParam("email") String email,
			@QueryParam("mobile") String mobile, @QueryParam("skupina") String skupina, @QueryParam("create_company") boolean createCompany, @QueryParam("manage_all") boolean manageAll,
			@QueryParam("create_user") boolean createUser, @QueryParam("change_password") Boolean changePassword, @QueryParam("delete_company") boolean deleteCompany,
			@QueryParam("grant_permission") boolean grantPermission, @QueryParam("license_mgmt") boolean licenseMgmt, @QueryParam("blocked") boolean blocked, @QueryParam("blocked_text") String blockedText, @QueryParam("default_role") String defaultRole, @QueryParam("override_role") boolean overrideRole, @QueryParam("api_access_enabled") boolean apiAccessEnabled, @QueryParam("userType") String userType, @QueryParam("autoUpdateLicense") boolean autoUpdateLicense, @Context SecurityContext securityContext, @Context MyUriBuilder myUriBuilder, @Context HttpServletRequest request)
			throws NamedUsersLimitExceededException, WSUserEmailDuplicatedException, WSBusinessException, IOException, InterruptedException {
		// Query-parameter creation. Absent boolean parameters arrive as false, while
		// change_password is a Boolean so that its absence can be told apart from an explicit
		// false.
		final UserInfo ui = new UserInfo();
		// Example: no change_password and create_user=true gives true; change_password=false with
		// create_user=true gives false.
		changePassword = resolveChangePassword(changePassword, createUser);
		// A null userType leaves the UserInfo default in place; a value that fails to parse ends
		// the request with a JSON 400 carrying the parse message before any rights check runs.
		if (userType != null) {
			try {
				NamedUserType parsedUserType = NamedUserType.fromString(userType, companyManager.getBundleAccessorUcto(locale));
				ui.setUserType(parsedUserType);
			} catch (WSBusinessException e) {
				return JsonResponseFactory.failResponse(Response.Status.BAD_REQUEST, e.getMessage()).build();
			}
		}
		ui.setUsername(jmeno);
		ui.setGivenName(givenName);
		ui.setFamilyName(familyName);
		ui.setEmail(email);
		ui.setMobile(mobile);
		ui.setBlocked(blocked);
		ui.setBlockedText(blockedText);
		ui.setManageAll(manageAll);
		ui.setCreateCompany(createCompany);
		ui.setDeleteCompany(deleteCompany);
		ui.setCreateUser(createUser);
		ui.setChangePassword(changePassword);
		ui.setGrantPermission(grantPermission);
		ui.setLicenseMgmt(licenseMgmt);
		ui.setDefaultRole(defaultRole);
		ui.setOverrideRole(overrideRole);
		ui.setApiAccessEnabled(apiAccessEnabled);
		// A null jmeno or a blank one is caught in createUserFromInfo, which answers 400 instead
		// of creating a user.
		return createUserFromInfo(ui, heslo, skupina, autoUpdateLicense, securityContext, myUriBuilder);
	}

	private static final String PARAM_JMENO = "jmeno";
	private static final String PARAM_GIVEN_NAME = "given_name";
	private static final String PARAM_FAMILY_NAME = "family_name";
	private static final String PARAM_HESLO = "heslo";
	private static final String PARAM_EMAIL = "email";
	private static final String PARAM_MOBILE = "mobile";
	private static final String PARAM_SKUPINA = "skupina";
	private static final String PARAM_CREATE_COMPANY = "create_company";
	private static final String PARAM_MANAGE_ALL = "manage_all";
	private static final String PARAM_CREATE_USER = "create_user";
	private static final String PARAM_CHANGE_PASSWORD = "change_password";
	private static final String PARAM_DELETE_COMPANY = "delete_company";
	private static final String PARAM_GRANT_PERMISSION = "grant_permission";
	private static final String PARAM_LICENSE_MGMT = "license_mgmt";
	private static final String PARAM_BLOCKED = "blocked";
	private static final String PARAM_BLOCKED_TEXT = "blocked_text";
	private static final String PARAM_DEFAULT_ROLE = "default_role";
	private static final String PARAM_OVERRIDE_ROLE = "override_role";
	private static final String PARAM_API_ACCESS_ENABLED = "api_access_enabled";

	/**
	 * Všechny query parametry, které {@link #createUser} akceptuje. Slouží k
	 * detekci kombinace body + query, aby šlo vrátit srozumitelnou chybu.
	 */
	private static final Set<String> CREATE_USER_QUERY_PARAMS = Set.of(
			PARAM_JMENO, PARAM_GIVEN_NAME, PARAM_FAMILY_NAME, PARAM_HESLO,
			PARAM_EMAIL, PARAM_MOBILE, PARAM_SKUPINA, PARAM_CREATE_COMPANY,
			PARAM_MANAGE_ALL, PARAM_CREATE_USER, PARAM_CHANGE_PASSWORD,
			PARAM_DELETE_COMPANY, PARAM_GRANT_PERMISSION, PARAM_LICENSE_MGMT,
			PARAM_BLOCKED, PARAM_BLOCKED_TEXT, PARAM_DEFAULT_ROLE,
			PARAM_OVERRIDE_ROLE, PARAM_API_ACCESS_ENABLED, "userType");

	/**
	 * POST varianta pro XML/JSON tělo. Deleguje na stejnou logiku jako {@link #createUserXmlJson}.
	 */
	@POST
	@Consumes({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript" })
	public Response createUserXmlJsonPost(@QueryParam("jmeno") String jmeno, @QueryParam("given_name") String givenName, @QueryParam("family_name") String familyName, @QueryParam("heslo") String heslo, @QueryParam("email") String email,
			@QueryParam("mobile") String mobile, @QueryParam("skupina") String skupina, @QueryParam("create_company") boolean createCompany, @QueryParam("manage_all") boolean manageAll,
			@QueryParam("create_user") boolean createUser, @QueryParam("change_password") Boolean changePassword, @QueryParam("delete_company") boolean deleteCompany,
			@QueryParam("grant_permission") boolean grantPermission, @QueryParam("license_mgmt") boolean licenseMgmt,
			@QueryParam("blocked") boolean blocked, @QueryParam("blocked_text") String blockedText, @QueryParam("default_role") String defaultRole, @QueryParam("override_role") boolean overrideRole,
			@QueryParam("api_access_enabled") boolean apiAccessEnabled, @QueryParam("userType") String userType, @QueryParam("autoUpdateLicense") boolean autoUpdateLicense,
			@Context HttpServletRequest request, @Context UriInfo uriInfo,
			@Context SecurityContext securityContext, @Context MyUriBuilder myUriBuilder) throws Exception {
		// Same parameters, same order, same result as the PUT with a body; only the HTTP method
		// differs.
		return createUserXmlJson(jmeno, givenName, familyName, heslo, email, mobile, skupina, createCompany, manageAll, createUser, changePassword, deleteCompany, grantPermission, licenseMgmt, blocked, blockedText,
				defaultRole, overrideRole, apiAccessEnabled, userType, autoUpdateLicense, request, uriInfo, securityContext, myUriBuilder);
	}

	@PUT
	@Consumes({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript" })
	public Response createUserXmlJson(@QueryParam("jmeno") String jmeno, @QueryParam("given_name") String givenName, @QueryParam("family_name") String familyName, @QueryParam("heslo") String heslo, @QueryParam("email") String email,
			@QueryParam("mobile") String mobile, @QueryParam("skupina") String skupina, @QueryParam("create_company") boolean createCompany, @QueryParam("manage_all") boolean manageAll,
			@QueryParam("create_user") boolean createUser, @QueryParam("change_password") Boolean changePassword, @QueryParam("delete_company") boolean deleteCompany,
			@QueryParam("grant_permission") boolean grantPermission, @QueryParam("license_mgmt") boolean licenseMgmt,
			@QueryParam("blocked") boolean blocked, @QueryParam("blocked_text") String blockedText, @QueryParam("default_role") String defaultRole, @QueryParam("override_role") boolean overrideRole,
			@QueryParam("api_access_enabled") boolean apiAccessEnabled, @QueryParam("userType") String userType, @QueryParam("autoUpdateLicense") boolean autoUpdateLicense,
			@Context HttpServletRequest request, @Context UriInfo uriInfo,
			@Context SecurityContext securityContext, @Context MyUriBuilder myUriBuilder) throws NamedUsersLimitExceededException, WSUserEmailDuplicatedException, WSBusinessException, IOException, InterruptedException {
		// The body is read fully into memory once, because the servlet stream can be consumed only
		// once, and the same bytes are used both for the emptiness test and for parsing.
		byte[] bodyBytes = request.getInputStream().readAllBytes();
		// An empty body means a plain query-parameter request. This consuming method is picked by
		// Content-Type, so the empty case must still be handled.
		if (bodyBytes.length == 0) {
			// Klasicka volba parametru v URL (jmeno, heslo, atp), delegujeme na createUser()
			return createUser(jmeno, givenName, familyName, heslo, email, mobile, skupina, createCompany, manageAll, createUser, changePassword, deleteCompany, grantPermission, licenseMgmt, blocked, blockedText, defaultRole, overrideRole, apiAccessEnabled,
					userType, autoUpdateLicense, securityContext, myUriBuilder, request);
		} else {
			// Body-only varianta: data jsou v tele, query parametry s nimi kolidujici jsou zakazane.
			Set<String> dataParams = new HashSet<>(uriInfo.getQueryParameters().keySet());
			// Keeps only the query names that collide with body data. Example: "?jmeno=x" with a
			// body leaves {jmeno}, which yields 400; "?autoUpdateLicense=true" leaves an empty set
			// and is accepted.
			dataParams.retainAll(CREATE_USER_QUERY_PARAMS);

			if (!dataParams.isEmpty()) {
				// The error language comes from the locale the resource was built with, not from
				// the request headers.
				String lang = locale.getLanguage();
				String error = companyManager.getMessage(lang, "createUserBodyAndQueryParamsCombined",
						"Data v těle požadavku nelze kombinovat s URL parametry.");
				return JsonResponseFactory.failResponse(Response.Status.BAD_REQUEST, error).build();
			}

			String contentType = request.getContentType();
			MediaType requestType = contentType != null ? MediaType.valueOf(contentType) : null;
			// MediaType.isCompatible returns false for null, so a request without a Content-Type
			// is treated as JSON here.
			boolean xml = MediaType.APPLICATION_XML_TYPE.isCompatible(requestType) || MediaType.TEXT_XML_TYPE.isCompatible(requestType);

			InputStream body;
			if (xml) {
				body = new ByteArrayInputStream(bodyBytes);
			} else {
				// JSON is converted to an XML stream so that a single validated XML unmarshal
				// handles both formats.
				body = WSFromJSON.fromJsonToXmlStream(bodyBytes);
			}

			// Only real XML input is checked against the reader provider's allowed root elements;
			// converted JSON passes an empty set.
			Set<String> allowedRootElements = xml ? UserInfoXmlReaderProvider.ALLOWED_ROOT_ELEMENTS : Collections.emptySet();

			final UserInfoWithPassword ui;
			try {
				ui = WSXMLLoader.unmarshalValidated(body, UserInfoWithPassword.class, allowedRootElements);
			} catch (WSXMLUncorrectException | JAXBException e) {
				// Parse and validation errors surface as WSBusinessException carrying the parser
				// message, not as a JAX-RS error response.
				throw new WSBusinessException(e.getMessage(), e);
			}

			// The licence group from the body is turned into its string form, so it takes the same
			// lookup path as the skupina query parameter; without a group the lookup receives
			// null.
			String uiSkupina = ui.getLicenseGroup() != null ? ui.getLicenseGroup().toString() : null;
			// The password comes from the body; a null password skips the password change in
			// createUserFromInfo.
			return createUserFromInfo(ui, ui.getPassword(), uiSkupina, autoUpdateLicense, securityContext, myUriBuilder);
		}
	}

	/**
	 * Vrátí požadovanou hodnotu flagu ChangePassword: explicitní hodnota z
	 * query parametru nebo, pokud není zadaná, přebírá se hodnota createUser.
	 */
	private static boolean resolveChangePassword(Boolean changePassword, boolean createUser) {
		// Unboxes only when a value was given, so a null changePassword never reaches unboxing.
		return changePassword != null ? changePassword.booleanValue() : createUser;
	}

	private Response createUserFromInfo(UserInfo ui, String heslo, String skupina, boolean autoUpdateLicense, SecurityContext securityContext, MyUriBuilder myUriBuilder) throws NamedUsersLimitExceededException, WSUserEmailDuplicatedException, WSBusinessException, IOException, InterruptedException {
		// Central path for every creation variant. Order matters: rights first, then input checks
		// that return early, and only then writes to the database.
		final TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();

		// Throws UnauthorizedException before any lookup, so an unauthorized caller cannot learn
		// whether a username exists.
		checkCreateUser(user);

		if (ui != null && !StringUtils.isBlank(ui.getUsername())) {
			// Example: " Jan " is trimmed to "Jan". The existence check, the password change and
			// the Location URI use "Jan", while the stored record gets "jan" from the lowercasing
			// below.
			final String jmeno = StringUtils.trim(ui.getUsername());
			final CentralServerDatabase centralServerDatabase = DatabaseManagerFactory.instance().getCentralServerDatabase();
			UserInfo existingUser = centralServerDatabase.findUser(jmeno);
			if (existingUser != null) {
				// An existing user gives 409 with plain text, and nothing is changed.
				return Response.status(Response.Status.CONFLICT).entity("Uživatel '" + jmeno + "' už existuje").build();
			}
			// Email presence is required or not by user type, as the fallback text of
			// registrationEmailRequiredMessage describes; this test runs before the format check.
			if (NamedUserType.isRegistrationEmailMissing(ui.getUserType(), ui.getEmail())) {
				return Response.status(Response.Status.BAD_REQUEST)
						.entity(WSStringUtils.removeMessageCodes(registrationEmailRequiredMessage(companyManager, locale)))
						.build();
			}
			// Format is checked only when some email is present, so a type that needs no email may
			// leave it blank.
			if (StringUtils.isNotBlank(ui.getEmail()) && !WSValidationUtil.isValidEmail(ui.getEmail())) {
				return Response.status(Response.Status.BAD_REQUEST)
						.entity(WSStringUtils.removeMessageCodes(incorrectEmailTypeMessage(companyManager, locale)))
						.build();
			}
			ui.setUsername(jmeno.toLowerCase());
			// Applies the same rule as the query path to body input. For query input the flag is
			// already resolved, so the value stays the same.
			ui.setChangePassword(resolveChangePassword(ui.valueChangePassword(), ui.isCreateUser()));
			// Replaces whatever group the input held with the group found for skupina in the
			// central database, on behalf of the calling user.
			ui.setLicenseGroup(GroupsResource.getGroupForId(skupina, centralServerDatabase, user));

			// Any SSO identifier in the input is discarded, so a created user never starts with
			// one from this endpoint.
			ui.setSsoIdentifier(null);
			// pridame uzivatele do licence, je-li to treba
			if (autoUpdateLicense && ui.getUserType() == NamedUserType.NORMAL) {
				// The licence update runs only for NORMAL users and only when autoUpdateLicense is
				// true; it runs before the record is saved.
				ServerConfiguration serverConfig = FlexiContainer.getMainComponent(ServerConfiguration.class);
				UserLoginManager loginManager = FlexiContainer.getMainComponent(UserLoginManager.class);
				UserResource.addUserToLicenseIfNeeded(centralServerDatabase, serverConfig, loginManager, securityContext, ui, user);
			}

			// The record is stored before the password is set, and the password change runs only
			// when heslo is non-null, with the caller's UserInfo passed alongside.
			centralServerDatabase.createOrUpdateUserInfo(ui);
			if (heslo != null) {
				DatabaseManagerFactory.instance().getAuthentication().changeUserPassword(jmeno, heslo, user.getUserInfo());
			}

			URI uri = myUriBuilder.fromPath("/u/{id}").build(jmeno);

			// Success is 201 with a Location header of "/u/" followed by the trimmed name.
			return Response.created(uri).build();
		} else {
			// Reached for a null UserInfo or a blank username.
			return Response.status(Response.Status.BAD_REQUEST).entity("Nebylo definováno uživatelské jméno!").build();
		}
	}

	@POST
	public Response createUserPost(@QueryParam("jmeno") String jmeno, @QueryParam("given_name") String givenName, @QueryParam("family_name") String familyName, @QueryParam("heslo") String heslo, @QueryParam("email") String email,
			@QueryParam("mobile") String mobile, @QueryParam("skupina") String skupina, @QueryParam("create_company") boolean createCompany, @QueryParam("manage_all") boolean manageAll,
			@QueryParam("create_user") boolean createUser, @QueryParam("change_password") Boolean changePassword, @QueryParam("delete_company") boolean deleteCompany,
			@QueryParam("grant_permission") boolean grantPermission, @QueryParam("license_mgmt") boolean licenseMgmt,
			@QueryParam("blocked") boolean blocked, @QueryParam("blocked_text") String blockedText, @QueryParam("default_role") String defaultRole, @QueryParam("override_role") boolean overrideRole,
			@QueryParam("api_access_enabled") boolean apiAccessEnabled, @QueryParam("userType") String userType, @QueryParam("autoUpdateLicense") boolean autoUpdateLicense,
			@Context SecurityContext securityContext, @Context MyUriBuilder myUriBuilder, @Context HttpServletRequest request) throws NamedUsersLimitExceededException, WSUserEmailDuplicatedException, WSBusinessException, IOException, InterruptedException {
		// A plain POST without a body takes the same query-parameter path as the PUT.
		return createUser(jmeno, givenName, familyName, heslo, email, mobile, skupina, createCompany, manageAll, createUser, changePassword, deleteCompany, grantPermission, licenseMgmt, blocked, blockedText, defaultRole, overrideRole, apiAccessEnabled, userType, autoUpdateLicense, securityContext, myUriBuilder, request);
	}

	@PUT
	@Path("/disable-2fa")
	public Response disable2FA(@Context SecurityContext securityContext, @Context HttpHeaders httpHeaders, @QueryParam("username") String username) {
		// Three gates, each throwing UnauthorizedException: the change-password ability must be
		// enabled, the caller must hold the change-password right, and the caller may not target
		// their own account.
		if (!EnabledAuthAbilities.changePassword())
			throw new UnauthorizedException();
		
		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		if (!user.getUserInfo().isChangePassword())
			throw new UnauthorizedException();
		if (WSStringUtils.equals(username, user.getUserInfo().getUsername()))
			throw new UnauthorizedException();
		final CentralServerDatabase centralServerDatabase = DatabaseManagerFactory.instance().getCentralServerDatabase();
		// A missing target gives 400 with plain text rather than UserNotFoundException, unlike
		// getUser.
		UserInfo existingUser = centralServerDatabase.findUser(username);
		if (existingUser == null)
			return Response.status(Response.Status.BAD_REQUEST).entity("Uživatel '" + username + "' neexistuje").build();

		// The message language comes from the request headers here, not from the resource's locale
		// field.
		String lang = LocaleResolver.getLocale(httpHeaders).getLanguage();
		// When 2FA is already off, the answer is 200 with an informational message and nothing is
		// written.
		if (!existingUser.isTwoPhaseAuthEnabledForUser()) {
			return JsonResponseFactory.successResponse(Response.Status.OK, companyManager.getMessage(lang, "twoPhaseAuthDisabled")).build();
		}
		// A fresh OTPInfo is stored through changeOTP for the target user.
		OTPInfo otpInfo = new OTPInfo();
		otpInfo.secret = null; // To nastavi v DB null => 2FA vypnuto pro uzivatele
		centralServerDatabase.changeOTP(existingUser, otpInfo);
		return JsonResponseFactory.successResponse(Response.Status.OK, companyManager.getMessage(lang, "twoPhaseAuthDisabledAck")).build();
	}

	static String registrationEmailRequiredMessage(CompanyManager companyManager, Locale locale) {
		// Looks up the localized text by key and falls back to the Czech text given here; the
		// caller strips message codes with WSStringUtils.removeMessageCodes before sending it.
		return companyManager.getBundleAccessorUcto(locale).getMessage("registrationEmailRequiredApi",
				"Uživatel typu NORMAL a READ_ONLY musí mít vyplněný registrační e-mail."
						+ " Registrační e-mail slouží k obnovení zapomenutého hesla uživatele."
						+ " Typy REST_API a AUTOMATIC registrační e-mail nevyžadují.");
	}

	static String incorrectEmailTypeMessage(CompanyManager companyManager, Locale locale) {
		// Same pattern as above: a bundle key with a Czech fallback, used when the registration
		// email fails WSValidationUtil.isValidEmail.
		return companyManager.getBundleAccessorUcto(locale).getMessage("incorrectEmailType",
				"Zadejte prosím registrační e-mail ve formátu: email@domena.cz");
	}

	public static void checkUpdateUser(TalreTroPrincipal loggedUser, final UserInfo updatedUser) {
		// Editing one's own record needs no extra right. Example: "anna" updating "anna" passes at
		// once, while "anna" updating "petr" must pass checkCreateUser. The comparison is exact
		// and case-sensitive.
		if (!loggedUser.getUserInfo().getUsername().equals(updatedUser.getUsername())) {
			checkCreateUser(loggedUser);
		}
	}

	static void checkCreateUser(final TalreTroPrincipal user) {
		// Any failing check throws UnauthorizedException. The ability must be enabled globally,
		// the caller must hold the create-user right, and READ_ONLY callers are refused even when
		// they hold that right.
		if (!EnabledAuthAbilities.createUser())
			throw new UnauthorizedException();

		if (!user.getUserInfo().isCreateUser()) {
			throw new UnauthorizedException();
		}
		if (user.getUserInfo().getUserType() == NamedUserType.READ_ONLY) {
			throw new UnauthorizedException();
		}
	}
}
