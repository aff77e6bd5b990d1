package cz.talretro.api;

import cz.talretro.api.changes.HooksHelper;
import cz.talretro.service.LicenseHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSServerException;
import cz.talretro.system.FlexiBeeDaemons;
import cz.talretro.vo.CompanyInfo;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.TypOrgInfo;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.UserInfoWithPassword;

import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Administrative operations of the company engine (server-wide component).
 */
public interface AdminHelper {

	/** @return whether the engine finished its start-up */
	boolean isServerInitialized();

	/**
	 * Called after each company database upgrade script was applied.
	 */
	void upgradeScriptPerformed(Connection connection, DatabaseInfo databaseInfo, Integer version);

	void upgradeScriptPerformed(Connection connection, DatabaseInfo databaseInfo, String version);

	/** @return organization types offered when creating a company */
	List<TypOrgInfo> getTypOrgInfos(Locale locale, LicenseHelper licenseHelper) throws WSBusinessException;

	/** Gives the restored company database a new company UUID. */
	void regenerateCompanyUuid(Connection connection);

	// --- users

	/** @return null when the username can be used, otherwise the key of the error message */
	String canUseUsername(String username);

	void addAdminUser(UserInfoWithPassword user) throws WSBusinessException;

	UserInfo getSystemUser(FlexiBeeDaemons daemon);

	boolean canUserBackup(UserContext userContext);

	void createOrUpdateCompanyUser(UserInfo user, String role, UserContext adminContext, Boolean deleted) throws WSBusinessException;

	void sendResetTokenEmail(Locale locale, String email, String username, String token, String resetLink, Date validTo)
			throws WSBusinessException;

	// --- new and restored companies

	void initializeFirmaNastaveni(DatabaseInfo databaseInfo, CompanyInfo companyInfo) throws WSBusinessException, WSServerException;

	void manageUsersInNewDatabase(DatabaseInfo databaseInfo, UserInfo user, UserContext userContext, boolean createUsers)
			throws WSBusinessException, WSServerException;

	void initializeDemoData(DatabaseInfo databaseInfo, CompanyInfo companyInfo) throws WSBusinessException, WSServerException;

	void initializeTesting(HttpServletRequest request, HooksHelper hooksHelper) throws WSBusinessException;

	void deactivateAutomationsAfterRestore(UserContext userContext) throws WSBusinessException;

	void setCompanyNameFromSettings(String companyId, UserContext userContext) throws WSBusinessException;
}
