/*
 * Creates or updates a central-server user from a batch record, optionally sets its password, and
 * reports CREATED or UPDATED. perform skips system daemon users, resolves the license group, loads
 * any existing user and validates the email. It then creates the user, which needs a password, or
 * updates it, and applies the password last. An update is also copied into each company of the
 * user that is not being deleted.
 */
package cz.talretro.net.server.services.rest.batch.action;

import cz.talretro.api.AdminHelper;
import cz.talretro.api.NamedUserType;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.rest.batch.BatchActionException;
import cz.talretro.net.server.services.rest.batch.XmlBatchProcessor;
import cz.talretro.service.exception.NamedUsersLimitExceededException;
import cz.talretro.service.exception.WSUserEmailDuplicatedException;
import cz.talretro.system.FlexiBeeDaemons;
import cz.talretro.util.AuthUtils;
import cz.talretro.util.WSValidationUtil;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.UserPasswordInfo;

import java.util.List;
import java.util.Locale;

import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateUpdateUserAction extends AbstractBatchEntityAction {

	private static final Logger LOG = LoggerFactory.getLogger(CreateUpdateUserAction.class);
	
	/**
	 * Shared by three checks: a missing email on create, an explicit email removal on update, and
	 * a type change that leaves the email empty.
	 */
	private static final String REGISTRATION_EMAIL_REQUIRED_MESSAGE = "NORMAL and READ_ONLY users must have a registration email filled in. "
			+ "The registration email is used to recover the user's forgotten password. "
			+ "REST_API and AUTOMATIC users do not require a registration email.";
	
	
	private UserInfo userInfo;
	private UserPasswordInfo passwordInfo;
	private AuthUtils authUtils = new AuthUtils();

	CreateUpdateUserAction() {
	}

	public CreateUpdateUserAction(CentralServerDatabase csDatabase, CompanyManager companyManager, 
			AdminHelper adminHelper, Locale locale, SecurityContext securityContext, UserInfo userInfo) {
		// Without passwordInfo, creating a new user fails, while updating keeps the current
		// password.
		this(csDatabase, companyManager, adminHelper, locale, securityContext, userInfo, null);
	}
	
	public CreateUpdateUserAction(CentralServerDatabase csDatabase, CompanyManager companyManager, 
			AdminHelper adminHelper, Locale locale, SecurityContext securityContext, UserInfo userInfo, UserPasswordInfo passwordInfo) {
		super(userInfo.getUsername(), csDatabase, companyManager, adminHelper, locale, securityContext);
		this.userInfo = userInfo;
		this.passwordInfo = passwordInfo;
	}

	@Override
	protected XmlBatchProcessor.EntityType getEntityType() {
		return XmlBatchProcessor.EntityType.USER;
	}

	@Override
	protected XmlBatchProcessor.ActionType getActionType() {
		return XmlBatchProcessor.ActionType.CREATE_UPDATE;
	}
	
	@Override
	public void perform() throws BatchActionException {		
		if (LOG.isDebugEnabled()) LOG.debug(String.format("Create / update user '%s'...", userInfo));

		// Usernames listed as system daemons are skipped before any lookup or validation.
		if (FlexiBeeDaemons.getByName(userInfo.getUsername()) != null) {
			setResult(ActionResult.SKIPPED, "System user");
			return;
		}
		
		// The checked license group replaces the requested one, so the saved user carries the
		// resolved value.
		userInfo.setLicenseGroup(checkAndGetLicenseGroup(userInfo.getLicenseGroup()));

		UserInfo oldUserInfo = getCentralServerDatabase().findUser(userInfo.getUsername(), true);
		// The existing group is checked in addition to the requested one, so a user cannot be
		// taken over from a group the caller may not access.
		if (oldUserInfo != null) {
			// do not allow to change a user that is from non-allowed license group
			checkLicenseGroupAccess(oldUserInfo.getLicenseGroup());
		}
		// A blank email skips only the format check; whether the user type needs an email is
		// decided separately in createUser and updateUser.
		if (StringUtils.isNotBlank(userInfo.getEmail()) && !WSValidationUtil.isValidEmail(userInfo.getEmail())) {
			throw new BatchActionException("Please fill in a valid registration email in format email@domain.com");
		}
				
		if (oldUserInfo == null) {
			if (passwordInfo == null) throw new BatchActionException("User may not be created without a password");			
			createUser(userInfo);
		} else {
			updateUser(oldUserInfo, userInfo);
		}
		// The password is set after create or update because the user record has to exist first.
		if (passwordInfo != null) {
			changeUserPassword(userInfo, passwordInfo);
		}
		
		setResult(oldUserInfo == null ? ActionResult.CREATED : ActionResult.UPDATED);
	}
	
	private void createUser(UserInfo ui) throws BatchActionException {
		if (LOG.isTraceEnabled()) LOG.trace(String.format("Creating user '%s'...", userInfo));

		if (NamedUserType.isRegistrationEmailMissing(ui.getUserType(), ui.getEmail())) {
			throw new BatchActionException(REGISTRATION_EMAIL_REQUIRED_MESSAGE);
		}
		try {
			getCentralServerDatabase().createOrUpdateUserInfo(ui);
		} catch (NamedUsersLimitExceededException e) {
			throw new BatchActionException("Create user exceeded named users limit: " + e.getMessage(), e);
		} catch (WSUserEmailDuplicatedException e) {
			throw new BatchActionException("Email address is already used by another user.");
		}
	}

	private void updateUser(UserInfo ui, UserInfo changes) throws BatchActionException {
		if (LOG.isTraceEnabled()) LOG.trace(String.format("Updating user '%s'...", ui));

		// A null email in changes means "unchanged", so only an explicit removal is rejected here.
		if (changes.getEmail() != null
				&& NamedUserType.isRegistrationEmailRemoved(ui.getUserType(), ui.getEmail(), changes.getEmail())) {
			throw new BatchActionException(REGISTRATION_EMAIL_REQUIRED_MESSAGE);
		}		
		// typeChanged is taken before updateIfNotNull overwrites ui; for example, a user without
		// email whose type changes to NORMAL passes the first check but fails after the merge.
		boolean typeChanged = changes.getUserType() != null && changes.getUserType() != ui.getUserType();	
		ui.updateIfNotNull(changes);
		if (typeChanged && NamedUserType.isRegistrationEmailMissing(ui.getUserType(), ui.getEmail())) {
			throw new BatchActionException(REGISTRATION_EMAIL_REQUIRED_MESSAGE);
		}
		try {
			getCentralServerDatabase().createOrUpdateUserInfo(ui);
		} catch (NamedUsersLimitExceededException e) {
			throw new BatchActionException("Update user exceeded named users limit: " + e.getMessage(), e);
		} catch (WSUserEmailDuplicatedException e) {
			throw new BatchActionException("Email address is already used by another user.");
		}
		
		// propagate the changed user into each of his companies
		List<DatabaseInfo> companies = findUserCompaniesExceptDeleting(ui);
		// Each company's license group is checked in turn; a failure midway leaves the saved user
		// and the companies already processed updated.
		for (DatabaseInfo di : companies) {
			checkLicenseGroupAccess(di.getLicenseGroup());		
			createOrUpdateCompanyUser(di, ui, false);
		}	
	}
	
	private void changeUserPassword(UserInfo ui, UserPasswordInfo pi) throws BatchActionException {
		String encryptedPassword;
		// With a hash type, the value is stored as given, prefixed as "type:salt:value", or as
		// "type:value" when there is no salt (e.g. type X, salt s, value h gives "X:s:h"); without
		// one, the plain value is encrypted by encryptPasswordForSave.
		if (pi.getHashType() != null) {
			if (! authUtils.isHashSupported(pi.getHashType())) {
				throw new BatchActionException(String.format("User password hash '%s' is not supported", pi.getHashType()));
			}
			encryptedPassword = pi.getHashType() + ":" +
					(pi.getSalt() != null ? pi.getSalt() + ":" : "") +
					pi.getValue();
		} else {
			encryptedPassword = authUtils.encryptPasswordForSave(pi.getValue());
		}
		getCentralServerDatabase().changeUserPassword(ui, encryptedPassword);
	}

}
