/*
 * Exposes one user account as a JAX-RS sub-resource. It serves an HTML page and an XML/JSON view,
 * deletes the user, sets up or removes two-factor login through a QR code and code checks, and
 * updates profile, permission and license data. The endpoints that change data first check the
 * caller's rights against the principal in the security context. They then change the wrapped
 * UserInfo and save it through the central-server database. Both update endpoints go through
 * updateUserInfo, which can call addUserToLicenseIfNeeded. The static helpers add license-group
 * details and company access lists to UserInfo objects, loading the shared lookups once per call.
 */
package cz.talretro.net.server.services;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.sun.jersey.api.view.ImplicitProduces;
import com.sun.jersey.api.view.Viewable;

import cz.talretro.AppConstants;
import cz.talretro.api.ApiHelper;
import cz.talretro.api.DataType;
import cz.talretro.api.NamedUserType;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.api.UnauthorizedException;
import cz.talretro.auth.totp.OTPInfo;
import cz.talretro.auth.totp.OTPVerificator;
import cz.talretro.net.server.DatabaseManager;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.net.server.action.OwnUrlable;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.http.JerseyConfig;
import cz.talretro.net.server.http.LocaleResolver;
import cz.talretro.net.server.http.error.LocalizedBusinessException;
import cz.talretro.net.server.login.UserLoginManager;
import cz.talretro.net.server.services.carddav.WebDavObjSimple;
import cz.talretro.net.server.services.data.StatusResponse;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.EnabledAuthAbilities;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.exception.NamedUsersLimitExceededException;
import cz.talretro.service.exception.WSUserEmailDuplicatedException;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.PaymentRequiredException;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.WSValidationUtil;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.AccessCompanyInfo;
import cz.talretro.vo.AccessInfo;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.GroupInfo;
import cz.talretro.vo.LicenseGroupInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.UserCompanyAccessList;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.WebDavObj;
import cz.talretro.vo.license.License;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ImplicitProduces("text/html")
@XmlRootElement(name = "users")
public class UserResource extends AbstractResource<WebDavObj> implements Documentable, OwnUrlable {
	private static final Logger LOG = LoggerFactory.getLogger(UserResource.class);
	/**
	 * Marker used in place of the blocked flag when a UserInfo body does not define it;
	 * updateUserInfo then leaves the stored blocked state as it is.
	 */
	private static final String UNDEFINED = "undefined";
	/**
	 * Same text as the path segment of the enable endpoint below, whose annotation spells it out
	 * literally.
	 */
	public static final String ENABLE_2FA = "enable-2fa";
	public static final String DISABLE_2FA = "disable-2fa";

	/**
	 * Name of the query or form parameter with which both update endpoints ask to add the user to
	 * a license; it has an effect only when the user type or license group change makes the user a
	 * normal user.
	 */
	public static final String AUTO_UPDATE_LICENSE_PARAM = "autoUpdateLicense";

	/**
	 * The account this resource stands for; every endpoint reads this object, and the update path
	 * changes it in place before saving.
	 */
	private UserInfo user;
	private CentralServerDatabase csDatabase;
	private CompanyManager companyManager;
	private UserLoginManager loginManager;
	private ServerConfiguration serverConfig;

	@Override
	public String getName() {
		return user.getUsername();
	}

	@Override
	public String getShortName() {
		return "users.goBack";
	}

	public UserResource(SecurityContext securityContext, UserInfo user, CentralServerDatabase csDatabase, CompanyManager companyManager, UserLoginManager loginManager, ServerConfiguration serverConfig) {
		super(securityContext);
		this.user = user;
		this.csDatabase = csDatabase;
		this.companyManager = companyManager;
		this.loginManager = loginManager;
		this.serverConfig = serverConfig;
	}

	/**
	 * JAXB needs a no-argument constructor for a root element class; all fields stay null, so
	 * endpoints cannot work on an instance made this way.
	 */
	UserResource() {
		// default constructor
	}

	@Override
	public Collection<DataType> getSupportedFormats() {
		// Builds a new mutable list on each call, so callers may change it without affecting later
		// calls.
		return new ArrayList<>(Arrays.asList(DataType.xml, DataType.json));
	}

	@GET
	@Produces({ "text/html" })
	public Response getHtml() {
		return Response.ok().variant(JerseyConfig.HTML_TEXT_VARIANT).entity(
				new Viewable("/cz/talretro/net/server/services/UserResource/index", this))
				.build();
	}

	/**
	 * Returns the resource itself, so it is marshalled as a users element that wraps the user;
	 * under API v2 the user object is first filled in place with its access list and, if asked,
	 * its license group info.
	 */
	@GET
	public UserResource getXML(@QueryParam("withGroupInfo") boolean withGroupInfo) {
		if (ApiHelper.isV2()) {
			addDetailToUserInfo(user, (TalreTroPrincipal) getSecurityContext().getUserPrincipal(), withGroupInfo);
		}
		return this;
	}

	@XmlElement(name = "user")
	public UserInfo getUser() {
		return user;
	}

	@Override
	public URI getOwnURI(UriInfo uriInfo) {
		// buildFromEncoded treats the username as already encoded, so percent signs in it are kept
		// and not escaped again.
		return UriBuilder.fromPath("/u/{0}").buildFromEncoded(user.getUsername());
	}

	@Path("/contacts")
	public ContactsResource getContacts() {
		return new ContactsResource(getSecurityContext());
	}

	@Override
	public Collection<WebDavObj> getWebDavList() {
		return Arrays.asList((WebDavObj) new WebDavObjSimple("contacts", "contacts"));
	}

	@DELETE
	public Response deleteUser(@Context SecurityContext securityContext) {
		// Deletion requires rights checked against the caller, not against the user being deleted.
		TalreTroPrincipal currentUser = (TalreTroPrincipal) securityContext.getUserPrincipal();
		checkDeleteUser(currentUser);

		// The user is deleted through the database obtained from the factory singleton, not
		// through the csDatabase field.
		DatabaseManagerFactory.instance().getCentralServerDatabase().deleteUserInternal(user);

		// logout
		UserLoginManager loginManager = FlexiContainer.getMainComponent(UserLoginManager.class);
		// Logging out after the delete ends the sessions the deleted user still has on this server
		// instance.
		loginManager.logoutUser(csDatabase.getInstanceId(), user.getUsername());

		return Response.ok().build();
	}

	/**
	 * Deletion must be switched on globally and the caller needs both create-user and manage-all;
	 * for example, a caller with create-user but without manage-all gets UnauthorizedException.
	 */
	static void checkDeleteUser(TalreTroPrincipal user) {
		if (!EnabledAuthAbilities.deleteUser()) {
			throw new UnauthorizedException();
		}
		if (user.getUserInfo().isCreateUser() && user.getUserInfo().isManageAll()) {
			return;
		}
		throw new UnauthorizedException();
	}

	/**
	 * The client sends back the secret it received from the QR code endpoint together with a code
	 * made from it; the secret is stored only if that code verifies.
	 */
	@PUT
	@Path("/enable-2fa")
	public Response enable2FA(@Context SecurityContext securityContext, @Context HttpHeaders httpHeaders,
			@QueryParam("secret") String secret, @QueryParam("otp") String otp) {
		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		UserInfo ui = getUser();
		UsersResource.checkUpdateUser(user, ui);

		String lang = LocaleResolver.getLocale(httpHeaders).getLanguage();
		OTPInfo info = csDatabase.fetchOTPInfo(ui.getUsername());
		// A stored secret means two-factor login is already on, so a second enable is refused with
		// 403 and the existing secret is kept.
		if (info.secret != null) {
			return JsonResponseFactory.failResponse(Response.Status.FORBIDDEN, companyManager.getMessage(lang, "twoPhaseAuthEnabled")).build();
		}

		OTPInfo otpInfo = new OTPInfo();
		otpInfo.secret = secret;
		OTPVerificator otpVerificator = new OTPVerificator();
		// A wrong code gives 400 and nothing is written, so the client can retry with the same
		// secret.
		if (!otpVerificator.verifyOTP(secret, otp)) {
			return JsonResponseFactory.failResponse(Response.Status.BAD_REQUEST, companyManager.getMessage(lang, "twoPhaseAuthWrongCode")).build();
		}
		csDatabase.changeOTP(ui, otpInfo);
		return JsonResponseFactory.successResponse(Response.Status.OK, companyManager.getMessage(lang, "twoPhaseAuthEnabledAck")).build();
	}

	/**
	 * Turning two-factor login off needs a valid code for the stored secret, not for a secret sent
	 * by the client.
	 */
	@PUT
	@Path("/disable-2fa")
	public Response disable2FA(@Context SecurityContext securityContext, @Context HttpHeaders httpHeaders,
			@QueryParam("otp") String otp) {
		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		UserInfo ui = getUser();
		UsersResource.checkUpdateUser(user, ui);

		String lang = LocaleResolver.getLocale(httpHeaders).getLanguage();
		OTPInfo info = csDatabase.fetchOTPInfo(ui.getUsername());
		if (info.secret == null) {
			return JsonResponseFactory.failResponse(Response.Status.FORBIDDEN, companyManager.getMessage(lang, "twoPhaseAuthDisabled")).build();
		}

		OTPVerificator otpVerificator = new OTPVerificator();
		if (!otpVerificator.verifyOTP(info.secret, otp)) {
			return JsonResponseFactory.failResponse(Response.Status.BAD_REQUEST, companyManager.getMessage(lang, "twoPhaseAuthWrongCode")).build();
		}
		OTPInfo otpInfo = new OTPInfo();
		// Saving an OTPInfo with a null secret is what status2FA and the enable check read as
		// switched off.
		otpInfo.secret = null;
		csDatabase.changeOTP(ui, otpInfo);
		return JsonResponseFactory.successResponse(Response.Status.OK, companyManager.getMessage(lang, "twoPhaseAuthDisabledAck")).build();
	}

	@GET
	@Path("/status-2fa")
	public Response status2FA(@Context SecurityContext securityContext, @Context HttpHeaders httpHeaders) {
		UserInfo ui = getUser();
		OTPInfo info = csDatabase.fetchOTPInfo(ui.getUsername());
		StatusResponse sr = new StatusResponse(info.secret != null, "Is 2FA enabled?");
		return Response.ok().entity(sr).build();
	}

	/**
	 * Produces a new secret as a QR code for an authenticator app; nothing is stored here, and the
	 * secret takes effect only once enable-2fa accepts it.
	 */
	@Path("/qrcode-2fa")
	@Produces("image/png")
	@GET
	public Response qrCode(@Context SecurityContext securityContext, @Context HttpServletRequest request,
			@Context HttpHeaders httpHeaders) throws WriterException, IOException {
		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		UserInfo ui = getUser();
		UsersResource.checkUpdateUser(user, ui);

		UserLoginManager userLoginManager = FlexiContainer.getMainComponent(UserLoginManager.class);
		LocalDateTime clientTime;
		try {
			clientTime = userLoginManager.parseClientTime(httpHeaders);
		} catch (DateTimeParseException e) {
			// The parse error text is sent with an image/png type, so clients must check the
			// status before treating the body as an image.
			return Response.status(Response.Status.BAD_REQUEST).type("image/png").entity(e.getMessage()).build();
		}

		OTPVerificator otpVerificator = new OTPVerificator();
		LocalDateTime serverTime = LocalDateTime.now(ZoneOffset.UTC);
		// A client time of null skips the clock comparison; if the clocks differ too much, 503 is
		// returned, since codes based on time would not match.
		if (clientTime != null && otpVerificator.isTimeDifferenceSignificant(clientTime, serverTime)) {
			String lang = LocaleResolver.getLocale(httpHeaders).getLanguage();
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).type("image/png")
					.entity(companyManager.getText(lang, "messages", "twoPhaseAuthUnavailableWrongTime")).build();
		}

		OTPInfo info = csDatabase.fetchOTPInfo(ui.getUsername());
		if (info.secret != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// When two-factor login is already on, the 403 still carries a valid 1×1 gray PNG, so
			// the body matches the declared image type.
			ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY), "png", out);
			return Response.status(Response.Status.FORBIDDEN).type("image/png").entity(out.toByteArray()).build();
		}
		// The generated value goes into the otpauth URL and into the Secret response header; the
		// client must keep it to call enable-2fa.
		String otp = otpVerificator.genTOTP();
		String otpUrl = otpVerificator.getOTPUrl(ui.getUsername(), AppConstants.getApplicationTitle(), otp);

		MultiFormatWriter writer = new MultiFormatWriter();
		Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
		// Error correction level L keeps the QR code as small as possible for a URL of this
		// length; the image is 400×400 pixels.
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MatrixToImageWriter.writeToStream(writer.encode(otpUrl, BarcodeFormat.QR_CODE, 400, 400, hints), "png", out);
		return Response.ok().header("Secret", otp).type("image/png").entity(out.toByteArray()).build();
	}

	@PUT
	@Consumes({ "application/xml", "text/xml", "application/json", "text/javascript" })
	@Produces({ "application/xml", "text/xml", "application/json", "text/javascript" })
	public Response updateUserV2(@Context SecurityContext securityContext, @Context HttpHeaders httpHeaders, UserInfo user, @QueryParam(AUTO_UPDATE_LICENSE_PARAM) boolean autoUpdateLicense)
			throws WSBusinessException, IOException, InterruptedException {
		// PUT and POST behave the same; the PUT variant only delegates.
		return this.updateUserV2Post(securityContext, httpHeaders, user, autoUpdateLicense);
	}

	@POST
	@Consumes({ "application/xml", "text/xml", "application/json", "text/javascript" })
	@Produces({ "application/xml", "text/xml", "application/json", "text/javascript" })
	public Response updateUserV2Post(@Context SecurityContext securityContext, @Context HttpHeaders httpHeaders, UserInfo user, @QueryParam(AUTO_UPDATE_LICENSE_PARAM) boolean autoUpdateLicense)
			throws WSBusinessException, IOException, InterruptedException {
		// The UserInfo is turned into the form-style parameters: blocked becomes "true" or "false"
		// only when defined, otherwise UNDEFINED, and a null user type or license group stays
		// null; the full object is also passed so that roles and permissions can be applied.
		return updateUserInfo(securityContext, httpHeaders, user.isBlockedDefined() ? Boolean.toString(user.isBlocked()) : UNDEFINED, user.getBlockedText(),
				user.getFamilyName(), user.getGivenName(), user.getEmail(), user.getMobile(),
				user.getUserType() != null ? user.getUserType().toString() : null, user.valueApiAccessEnabled(),
				user.getLicenseGroup() != null ? user.getLicenseGroup().toString() : null, autoUpdateLicense, user);
	}

	/**
	 * Form based update; use the variant that consumes UserInfo instead.
	 */
	@Deprecated
	@POST
	@Produces({ "application/json" })
	public Response updateUser(@Context SecurityContext securityContext, @Context HttpHeaders httpHeaders,
			@FormParam("blocked") String blocked, @FormParam("blockedText") String blockedText,
			@FormParam("familyName") String familyName, @FormParam("givenName") String givenName,
			@FormParam("email") String email, @FormParam("mobile") String mobile,
			@FormParam("userType") String userType, @FormParam("apiAccessEnabled") Boolean apiAccessEnabled,
			@FormParam("licenseGroup") String licenseGroup, @FormParam(AUTO_UPDATE_LICENSE_PARAM) boolean autoUpdateLicense)
			throws WSBusinessException, IOException, InterruptedException {
		// A null completeInfo means form callers can never change roles or permissions; an absent
		// blocked field arrives as null, which does not equal UNDEFINED, so for a caller with
		// create-user it sets blocked to false.
		return updateUserInfo(securityContext, httpHeaders, blocked, blockedText, familyName, givenName, email, mobile, userType, apiAccessEnabled,
				licenseGroup, autoUpdateLicense, null);
	}

	/**
	 * A null parameter means "leave as is". Self-service fields (names, email, mobile) are applied
	 * first, then privileged fields only for callers with create-user, then everything is saved
	 * once; an early failure response returns before saving, though the in-memory UserInfo may
	 * already hold some changes.
	 */
	private Response updateUserInfo(SecurityContext securityContext, HttpHeaders httpHeaders, String blocked, String blockedText, String familyName, String givenName,
			String email, String mobile, String userType, Boolean apiAccessEnabled, String licenseGroup, boolean autoUpdateLicense, UserInfo completeInfo)
			throws WSBusinessException, IOException, InterruptedException {
		TalreTroPrincipal loggedUser = (TalreTroPrincipal) securityContext.getUserPrincipal();
		UserInfo ui = getUser();
		UsersResource.checkUpdateUser(loggedUser, ui);

		// Blocking one's own account is refused; the usernames are compared without regard to
		// case.
		if (Boolean.parseBoolean(blocked) && ui.getUsername().equalsIgnoreCase(loggedUser.getName())) {
			throw new LocalizedBusinessException("cannotBlockThemself", "Nelze zablokovat vlastní uživatelský účet.");
		}
		Locale locale = LocaleResolver.getLocale(httpHeaders);
		String lang = locale.getLanguage();

		if (familyName != null) {
			ui.setFamilyName(familyName);
		}
		if (givenName != null) {
			ui.setGivenName(givenName);
		}
		if (email != null) {
			// A blank email is accepted and clears the address, while a non-blank one must be
			// valid; either way, removing or changing an email that the user type needs for
			// registration is refused.
			if (StringUtils.isNotBlank(email) && !WSValidationUtil.isValidEmail(email)) {
				return JsonResponseFactory.failResponse(Response.Status.BAD_REQUEST, UsersResource.incorrectEmailTypeMessage(companyManager, locale)).build();
			} else {
				if (NamedUserType.isRegistrationEmailRemoved(ui.getUserType(), ui.getEmail(), email)) {
					return JsonResponseFactory.failResponse(Response.Status.BAD_REQUEST, UsersResource.registrationEmailRequiredMessage(companyManager, locale)).build();
				}
				ui.setEmail(email);
			}
		}
		if (mobile != null) {
			ui.setMobile(mobile);
		}

		// Everything below needs create-user; roles and permissions also need manage-all and a
		// full UserInfo body.
		if (hasCreateUserPermission()) {
			if (completeInfo != null && hasManageAllPermission()) {
				// Any role value or any permission entry counts as a change, and a caller may not
				// change their own role or permissions.
				boolean changesRoleOrPermissions = completeInfo.getDefaultRole() != null || completeInfo.valueOverrideRole() != null
						|| !completeInfo.getPermissions().isEmpty();
				if (changesRoleOrPermissions && ui.getUsername().equalsIgnoreCase(loggedUser.getName())) {
					return JsonResponseFactory.failResponse(Response.Status.BAD_REQUEST,
							companyManager.getText(lang, "messages", "uzivatelENemaPravaMenitOpravneni")).build();
				}
				if (completeInfo.getDefaultRole() != null) {
					// A blank default role is stored as null.
					ui.setDefaultRole(StringUtils.trimToNull(completeInfo.getDefaultRole()));
				}
				if (completeInfo.valueOverrideRole() != null) {
					ui.setOverrideRole(completeInfo.valueOverrideRole());
				}
				ui.getPermissions().updateIfNotNull(completeInfo.getPermissions());
			}
			// Unblocking always clears the block text, so a stale reason does not stay on an
			// active account.
			if (!UNDEFINED.equals(blocked)) {
				ui.setBlocked(Boolean.parseBoolean(blocked));
				if (!ui.isBlocked())
					ui.setBlockedText(null);

			}
			// The text is applied only while the account is blocked; for example, "  " is stored
			// as null.
			if (ui.isBlocked() && blockedText != null)
				ui.setBlockedText(StringUtils.trimToNull(blockedText)); // empty means null

			// Set only when the edit makes the user a normal user, or moves a normal user to
			// another license group; only then is the license update tried.
			boolean checkAccesses = false;
			if (userType != null) {
				NamedUserType newUserType = NamedUserType.fromString(userType, companyManager.getBundleAccessorUcto(locale));
				// Compared by identity, which works for enum constants; a request that repeats the
				// current type changes nothing and passes the self-edit check.
				if (newUserType != ui.getUserType()) {
					if (ui.getUsername().equalsIgnoreCase(loggedUser.getName())) {
						return JsonResponseFactory.failResponse(Response.Status.BAD_REQUEST,
								companyManager.getText(lang, "messages", "uzivatelENemaPravaMenitOpravneni")).build();
					} else if (NamedUserType.isRegistrationEmailMissing(newUserType, ui.getEmail())) {
						return JsonResponseFactory.failResponse(Response.Status.BAD_REQUEST, UsersResource.registrationEmailRequiredMessage(companyManager, locale)).build();
					}
					// For example, a change to NORMAL from another type sets this true, and a
					// change from NORMAL to another type sets it false.
					checkAccesses = newUserType == NamedUserType.NORMAL;
					ui.setUserType(newUserType);
				}
			}
			if (apiAccessEnabled != null) {
				try {
					License license = CsLicenseHelper.instance(ui.getLicenseGroup()).getApplicationLicense();
					// check if API access is enabled if not already enabled
					if (!ui.isApiAccessEnabled() && apiAccessEnabled && !license.isRestApiAccessEnableable()) {
						String msg = companyManager.getMessage(lang, "apiAccessNotEnabled",
								"Přístup uživatele k API lze povolit pouze na licenci se zakoupeným přístupem k API (možno aktivovat ve webovém rozhraní v sekci Licence a předplatné).");
						throw new PaymentRequiredException(msg);
					}
				} catch (VerificatorException e) {
					// A failure to read the group's license becomes a 400 carrying the verifier's
					// message.
					return JsonResponseFactory.failResponse(Response.Status.BAD_REQUEST, e.getMessage()).build();
				}

				ui.setApiAccessEnabled(apiAccessEnabled);
			}
			if (WSStringUtils.isNotBlank(licenseGroup)) {
				// The license group id is resolved in the context of the calling user before it is
				// compared with the current group.
				OpaqueId group = GroupsResource.getGroupForId(licenseGroup, csDatabase, loggedUser);
				boolean groupChanged = !Objects.equals(group, ui.getLicenseGroup());
				if (groupChanged) {
					// Compared with Objects.equals, so this check is case-sensitive, unlike the
					// username checks above.
					if (Objects.equals(loggedUser.getUserInfo().getUsername(), ui.getUsername())) {
						throw new LocalizedBusinessException("cannotChangeGroupForThemself", "Nelze měnit svoji licenční skupinu.");
					} else {
						// The |= keeps a true value already set by a user type change.
						checkAccesses |= ui.getUserType() == NamedUserType.NORMAL;
					}
				}
				ui.setLicenseGroup(group);
			}

			if (autoUpdateLicense && checkAccesses) {
				// Runs before the save below, so license changes take effect even if the save then
				// fails.
				addUserToLicenseIfNeeded(csDatabase, serverConfig, loginManager, securityContext, ui, loggedUser);
			}
		}

		try {
			// Saving can fail on the named-user limit for the user type or on a duplicate email;
			// both become 400 responses with localized text, the limit one naming the type and the
			// limit.
			csDatabase.createOrUpdateUserInfo(ui);
		} catch (NamedUsersLimitExceededException e) {
			return JsonResponseFactory.failResponse(Response.Status.BAD_REQUEST,
					companyManager.getText(lang, "messages", "namedUsersLimitExceeded", companyManager.getText(lang, "labels", "namedUserType." + ui.getUserType()), e.getLimit())).build();
		} catch (WSUserEmailDuplicatedException e) {
			return JsonResponseFactory.failResponse(Response.Status.BAD_REQUEST, companyManager.getMessage(lang, "emailNotUnique")).build();
		}
		// Success carries no message text.
		return JsonResponseFactory.successResponse(Response.Status.OK, null).build();
	}

	/**
	 * Adds the edited user to the license of his license group if {@link #canAddUserToLicense} allows it.
	 * @param ui user that is edited at the moment after changes
	 */
	public static void addUserToLicenseIfNeeded(CentralServerDatabase csDatabase, ServerConfiguration serverConfig,
			UserLoginManager loginManager, SecurityContext securityContext, UserInfo ui, TalreTroPrincipal loggedUser)
			throws WSBusinessException, IOException, InterruptedException {
		// The group is looked up by the edited user's license group with the caller's rights, and
		// the license helper for that group decides whether a license is still needed.
		if (canAddUserToLicense(ui, csDatabase, loggedUser, serverConfig)) {
			GroupInfo group = csDatabase.findGroup(ui.getLicenseGroup(), loggedUser);
			LicenseGroupHelper licenseGroupHelper = new LicenseGroupHelper(serverConfig, group, csDatabase,
					loginManager);
			licenseGroupHelper.addUserToLicenseIfNeeded(securityContext, ui);
		}
	}

	/**
	 * Check if the license API is available, user is a normal, unblocked, non-system named user
	 * and logged user (if any) can manage licenses and is in the default group
	 */
	public static boolean canAddUserToLicense(UserInfo editedUser, CentralServerDatabase csDatabase, TalreTroPrincipal loggedUser, ServerConfiguration serverConfig) {
		// Checks run from cheapest to most specific; any failed check returns false.
		if (!LicenseGroupHelper.isLicenseApiAvailable(serverConfig)) {
			return false;
		}
		// With no logged-in caller the caller checks are skipped; otherwise the caller needs
		// license management rights and membership of the default group.
		if (loggedUser != null && (!loggedUser.getUserInfo().isLicenseMgmt()
				|| !csDatabase.isUserInDefaultGroup(loggedUser.getUserInfo()))) {
			return false;
		}
		if (!editedUser.isBlocked() && !editedUser.isSystemUser() && editedUser.getUserType() == NamedUserType.NORMAL) {
			return true;
		}
		return false;
	}

	/**
	 * @return true if logged user has create-user permission set
	 */
	public boolean hasCreateUserPermission() {
		// Reads the principal from the security context given to the constructor, not from a
		// per-request context parameter.
		TalreTroPrincipal user = (TalreTroPrincipal) getSecurityContext().getUserPrincipal();
		return user.getUserInfo().isCreateUser();
	}

	/**
	 * @return true if logged user has manage-all permission set
	 */
	public boolean hasManageAllPermission() {
		TalreTroPrincipal user = (TalreTroPrincipal) getSecurityContext().getUserPrincipal();
		return user.getUserInfo().isManageAll();
	}

	public static void addDetailToUserInfo(UserInfo userInfo, TalreTroPrincipal user, boolean withGroupInfo) {
		// Wraps the single user in a mutable list so the list version does all the work.
		addDetailToUserInfo(new ArrayList<>(List.of(userInfo)), user, withGroupInfo);
	}

	/**
	 * Groups are loaded only when group info is asked for. The access map and database list are
	 * loaded once and reused for every user, and licenseMap caches one license per group across
	 * users.
	 */
	public static void addDetailToUserInfo(List<UserInfo> userInfos, TalreTroPrincipal user, boolean withGroupInfo) {
		DatabaseManager dbManager = DatabaseManagerFactory.instance();
		CentralServerDatabase centralServerDb = dbManager.getCentralServerDatabase();
		List<GroupInfo> allGroups = new ArrayList<>();
		Map<GroupInfo, License> licenseMap = new HashMap<>();
		if (withGroupInfo) {
			allGroups = centralServerDb.listGroups(user);
		}
		Map<String, List<AccessInfo>> accessMap = centralServerDb.listAccessInfo();
		// Databases are listed for the calling user's UserInfo, so a manage-all user's access list
		// can only contain databases visible to the caller.
		List<DatabaseInfo> allDatabases = centralServerDb.findDatabaseInfos(false, null, null, user.getUserInfo());
		for (UserInfo userInfo : userInfos) {
			OpaqueId userGroupId = userInfo.getLicenseGroup();
			if (withGroupInfo) {
				addGroupInfoToUserInfo(userInfo, allGroups, userGroupId, licenseMap);
			}
			addAccessListToUserInfo(userInfo, centralServerDb, userGroupId, allDatabases, accessMap);
		}
	}

	private static void addAccessListToUserInfo(UserInfo userInfo, CentralServerDatabase centralServerDb, OpaqueId userGroupId,
			List<DatabaseInfo> allDatabases, Map<String, List<AccessInfo>> accessMap) {
		// An empty list is never set, so a user with no accesses keeps whatever access list the
		// object already held.
		UserCompanyAccessList userCompanyAccessList = new UserCompanyAccessList();
		// if user is manageAll, accesses row is not in DB, meaning he has access to all companies on the server
		// we build user info as if he has access
		if (userInfo.isManageAll()) {
			boolean isUserInDefaultGroup = centralServerDb.isDefaultGroup(userGroupId);
			for (DatabaseInfo databaseInfo : allDatabases) {
				// Users in the default group see every listed database; others see only databases
				// in their own license group.
				if (isUserInDefaultGroup || databaseInfo.getLicenseGroup().equals(userGroupId)) {
					userCompanyAccessList.add(toAccessCompanyInfo(databaseInfo));
				}
			}
		} else {
			// Users without manage-all get only their rows from the access map, keyed by exact
			// username; no rows means no list.
			List<AccessInfo> accesses = accessMap.get(userInfo.getUsername());
			if (accesses != null) {
				for (AccessInfo accessInfo : accesses) {
					userCompanyAccessList.add(toAccessCompanyInfo(accessInfo));
				}
			}
		}
		if (!userCompanyAccessList.isEmpty()) {
			userInfo.setAccessList(userCompanyAccessList);
		}
	}

	/**
	 * Both converters copy the same four fields, so access entries look the same whether they come
	 * from a database record or from an access row.
	 */
	private static AccessCompanyInfo toAccessCompanyInfo(DatabaseInfo databaseInfo) {
		AccessCompanyInfo aci = new AccessCompanyInfo();
		aci.setNazev(databaseInfo.getNazev());
		aci.setDbNazev(databaseInfo.getDbNazev());
		aci.setShow(databaseInfo.getShow());
		aci.setStavEnum(databaseInfo.getStavEnum());
		return aci;
	}

	private static AccessCompanyInfo toAccessCompanyInfo(AccessInfo accessInfo) {
		AccessCompanyInfo aci = new AccessCompanyInfo();
		aci.setNazev(accessInfo.getNazev());
		aci.setDbNazev(accessInfo.getDbNazev());
		aci.setShow(accessInfo.isShow());
		aci.setStavEnum(accessInfo.getStavEnum());
		return aci;
	}

	private static void addGroupInfoToUserInfo(UserInfo userInfo, List<GroupInfo> allGroups, OpaqueId userGroupId,
			Map<GroupInfo, License> licenseMap) {
		// orElseThrow raises NoSuchElementException when the user's group is not among the groups
		// the caller may list.
		GroupInfo groupInfo = allGroups.stream().filter(g-> g.getId().equals(userGroupId)).findFirst().orElseThrow();
		// When the license cannot be read the lambda returns null; computeIfAbsent then stores
		// nothing, so the read is tried again for the next user of the same group.
		License license = licenseMap.computeIfAbsent(groupInfo, gi -> {
			try {
				return CsLicenseHelper.instance(groupInfo.getId()).getApplicationLicense();
			} catch (VerificatorException e) {
				return null;
			}
		});
		// A group whose license could not be read gets a null variant instead of failing the whole
		// request.
		String licenseVariant = license != null ? license.getVariant() : null;
		LicenseGroupInfo licenseGroupInfo = new LicenseGroupInfo(groupInfo.getId(), groupInfo.getNazev(),
				licenseVariant, groupInfo.isDefault());
		userInfo.setLicenseGroupInfo(licenseGroupInfo);
	}
}
