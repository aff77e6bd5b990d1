/*
 * Declares the calls a client makes on the central server; Naming.lookup finds it by the simple
 * interface name and returns a stub for it. Most methods take an Authenticator as the caller's
 * credentials, and authentificateUser returns one from a KonektorAuthenticator. Company work runs
 * through acquireSession, keepAlive and releaseSession, which share the CompanySessionId carried
 * in the returned CompanySession. Refusals and server problems arrive as the declared checked
 * exceptions, above all WSNotAuthorizedException and WSServerStateException.
 */
package cz.talretro.net.connector;

import cz.talretro.WSApplicationException;
import cz.talretro.api.ConnectionType;
import cz.talretro.api.NamedUserType;
import cz.talretro.api.SmtpConf;
import cz.talretro.client.KonektorAuthenticator;
import cz.talretro.service.WSAlreadyAuthenticatedException;
import cz.talretro.service.WSBlockedException;
import cz.talretro.service.WSCompanyNotFoundException;
import cz.talretro.service.WSCompanyStateException;
import cz.talretro.service.WSNotAuthorizedException;
import cz.talretro.service.WSServerRTException;
import cz.talretro.service.WSServerStateException;
import cz.talretro.service.exception.NamedUsersLimitExceededException;
import cz.talretro.service.exception.WSUserEmailDuplicatedException;
import cz.talretro.service.mail.MailException;
import cz.talretro.sql.FixLobsOwnerException;
import cz.talretro.vo.AccessInfo;
import cz.talretro.vo.CompanyInfo;
import cz.talretro.vo.ConnectionInfo;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.SettingInfo;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.license.LicenseData;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * API of the central server for the desktop client, served over mini-RMI under the name
 * "TalreTroConnector": companies, users, access rights, settings, licences, sessions and mail.
 */
public interface TalreTroConnector extends Remote {

	/**
	 * Takes no Authenticator and declares no checked exception, so a caller does not have to
	 * handle a checked refusal.
	 */
	boolean isWarrantyExpired();

	/**
	 * admin and connected are Boolean objects, so a caller may pass null as well as true or false,
	 * which the primitive withAccess cannot take.
	 */
	List<DatabaseInfo> findDatabaseInfos(boolean withAccess, Boolean admin, Boolean connected, Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException;

	/**
	 * Looks a company up by its dbNazev string, the same kind of value a caller sets on
	 * CreateCompanyInfo before createDatabase.
	 */
	DatabaseInfo findDatabaseInfo(String dbNazev, Authenticator authenticator) throws WSNotAuthorizedException, RemoteException, WSServerStateException;

	/**
	 * Returns a boxed Long; unboxing a null result in the caller would throw NullPointerException.
	 */
	Long findDatabaseInfoCount(OpaqueId idCsSkupina, Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException;

	/**
	 * renameCompany, setCompanyShow and finishCompanyCreation each take dbNazev together with
	 * expectedRecordId and declare WSCompanyNotFoundException, so each caller must handle the
	 * company not being found.
	 */
	void renameCompany(String dbNazev, String expectedRecordId, String nazev, Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException, WSCompanyNotFoundException;

	void setCompanyShow(String dbNazev, String expectedRecordId, boolean show, Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException, WSCompanyNotFoundException;

	/**
	 * Of the three, only this one also declares WSCompanyStateException.
	 */
	void finishCompanyCreation(String dbNazev, String expectedRecordId, Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException, WSCompanyNotFoundException, WSCompanyStateException;

	/**
	 * Gives one of three DatabaseExists values instead of a boolean, so the answer for a missing
	 * database also says whether its record may be deleted.
	 */
	DatabaseExists existsDatabase(DatabaseInfo databaseInfo, Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException;

	List<UserInfo> findUserInfos(Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException;

	List<UserInfo> findUserInfosFromMyCompanies(Authenticator authenticator) throws WSNotAuthorizedException, RemoteException, WSServerStateException;

	/**
	 * Same boxed Long return and idCsSkupina argument as findDatabaseInfoCount.
	 */
	Long findUserInfoCount(OpaqueId idCsSkupina, Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException;

	Long findConnectedApplicationCount(ConnectionType connectionType, OpaqueId idCsSkupina, Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException;

	boolean verifyPrevPasswordForChange(String username, String oldPassword, Authenticator authenticator) throws WSNotAuthorizedException, RemoteException, WSServerStateException;

	UserInfo findUserInfo(String login, Authenticator authenticator) throws WSNotAuthorizedException;

	/**
	 * A missing user comes back as an empty Optional, while findUserInfo returns a plain UserInfo.
	 */
	Optional<UserInfo> findUserByEmail(String email, Authenticator authenticator) throws WSServerStateException;

	/**
	 * The only method that declares WSBlockedException; the Authenticator it returns is the one
	 * the other calls take.
	 */
	Authenticator authentificateUser(KonektorAuthenticator authenticator) throws WSNotAuthorizedException, RemoteException, WSServerStateException, WSBlockedException;

	/**
	 * Declares NamedUsersLimitExceededException and WSUserEmailDuplicatedException, so a save can
	 * be refused for the named-user limit or for a repeated e-mail address.
	 */
	void createOrUpdateUserInfo(UserInfo userInfo, Authenticator authenticator) throws WSServerStateException, NamedUsersLimitExceededException, WSUserEmailDuplicatedException, WSNotAuthorizedException;

	boolean canChangeUsersPassword(String username, Authenticator authenticator) throws WSNotAuthorizedException, RemoteException, WSServerStateException;

	/**
	 * Takes just a username and no Authenticator, so it can be called with only a login name.
	 */
	boolean isTwoPhaseAuthEnabled(String username) throws WSNotAuthorizedException, RemoteException, WSServerStateException;

	void changeUserPassword(String username, String newPassword, Authenticator authenticator) throws WSNotAuthorizedException, RemoteException, WSServerStateException;

	/**
	 * Here the Authenticator comes first, unlike changeUserPassword; changeUserSecretForUser keeps
	 * the same order, with the username second.
	 */
	void changeUserSecret(Authenticator authenticator, String secret) throws WSNotAuthorizedException, RemoteException, WSServerStateException;

	void changeUserSecretForUser(Authenticator authenticator, String username) throws WSNotAuthorizedException, RemoteException, WSServerStateException;

	int verifyPasswordQuality(String username, String password, Authenticator authenticator) throws WSNotAuthorizedException, RemoteException, WSServerStateException;

	/**
	 * Takes a plain password and no Authenticator, and declares only RemoteException.
	 */
	void createOrUpdateAdminUserInfo(UserInfo userInfo, String password) throws RemoteException;

	/**
	 * Returns the OpaqueId type that the count, licence and named-user methods take as idCsSkupina
	 * or licenseGroup.
	 */
	OpaqueId findDefaultSkupina();

	void deleteUserInfo(UserInfo userInfo, Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException;

	/**
	 * This method and createSystemUserWithPassword declare the general WSApplicationException
	 * rather than listing specific failures.
	 */
	List<UserInfo> createUsersWithAccess(List<UserInfo> userInfos, DatabaseInfo databaseInfo, Authenticator authenticator) throws WSApplicationException, WSServerStateException;

	void createSystemUserWithPassword(UserInfo userInfo, DatabaseInfo databaseInfo, String newPassword, Authenticator authenticator) throws WSApplicationException, WSServerStateException;

	void deleteUserFromCompany(String userName, DatabaseInfo databaseInfo, Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException;

	/**
	 * Takes a ServerVariables constant rather than a key string, so only settings in that
	 * catalogue can be asked for; createOrUpdateSettingInfo takes the same SettingInfo type back.
	 */
	SettingInfo findServerSetting(ServerVariables settingName, Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException;

	void createOrUpdateSettingInfo(SettingInfo settingInfo, Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException;

	void createOrUpdateAccessInfo(AccessInfo accessInfo, Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException;

	AccessInfo findAccessInfo(UserInfo userInfo, DatabaseInfo databaseInfo, Authenticator authenticator) throws WSNotAuthorizedException, RemoteException, WSServerStateException;

	Map<String, List<AccessInfo>> listAccessInfo(Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException;

	void deleteAccessInfo(UserInfo userInfo, DatabaseInfo databaseInfo, Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException;

	void grantAdminRoles(UserInfo userInfo, DatabaseInfo databaseInfo, Authenticator authenticator) throws WSNotAuthorizedException, RemoteException, WSServerStateException;

	boolean canUpdateDatabase(DatabaseInfo databaseInfo, Authenticator authenticator) throws WSNotAuthorizedException, RemoteException, WSServerStateException;

	/**
	 * FixLobsOwnerException and WSServerRTException are declared on this method alone, so callers
	 * of updateDatabase must handle them beyond the usual two.
	 */
	void updateDatabase(DatabaseInfo databaseInfo, Authenticator authenticator) throws WSServerRTException, WSNotAuthorizedException, RemoteException, WSServerStateException, FixLobsOwnerException;

	String findUniqueDbName(DatabaseInfo databaseInfo, Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException;

	/**
	 * Returns a boolean and declares both company exceptions, as deleteAllAboutCompany does,
	 * though that method returns nothing.
	 */
	boolean deleteDatabase(DatabaseInfo databaseInfo, Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException, WSCompanyNotFoundException, WSCompanyStateException;

	/**
	 * Takes the CreateCompanyInfo filled through its setters and returns a DatabaseInfo.
	 */
	DatabaseInfo createDatabase(CreateCompanyInfo create, Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException;

	void deleteAllAboutCompany(DatabaseInfo databaseInfo, Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException, WSCompanyNotFoundException, WSCompanyStateException;

	/**
	 * The three licence methods declare RemoteException but not WSServerStateException, unlike
	 * most others.
	 */
	LicenseData findLicense(OpaqueId idCsSkupina, Authenticator authenticator) throws WSNotAuthorizedException, RemoteException;

	void createOrUpdateLicense(LicenseData licenseData, OpaqueId idCsSkupina, Authenticator authenticator) throws WSNotAuthorizedException, RemoteException;

	void deleteLicense(OpaqueId idCsSkupina, Authenticator authenticator) throws WSNotAuthorizedException, RemoteException;

	/**
	 * WSAlreadyAuthenticatedException is declared only here, next to the checkAlreadyAuth flag.
	 */
	boolean canConnectApplication(String companyId, Authenticator authenticator, boolean checkAlreadyAuth) throws WSNotAuthorizedException, RemoteException, WSServerStateException, WSCompanyStateException, WSAlreadyAuthenticatedException;

	String getFirstLicenseErrorCreatingCompany(CompanyInfo companyInfo, Authenticator authenticator) throws WSNotAuthorizedException, RemoteException, WSServerStateException;

	DatabaseInfo getConnection(String serverId, Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException;

	SmtpConf getServerXMLSmtpConf(Authenticator authenticator) throws WSServerStateException, WSNotAuthorizedException, RemoteException;

	ConnectionInfo mangleConnectionInfo(ConnectionInfo original, Authenticator authenticator) throws WSServerStateException;

	void automatickyOdeslatFaktury(String companyId, String userId, List<Integer> fakturyId, Authenticator authenticator) throws WSServerStateException, WSNotAuthorizedException;

	/**
	 * Sends the object as raw bytes with its content type and gets back a TempObjectStoreInfo.
	 */
	TempObjectStoreInfo saveTempObject(String companyDbName, String objectType, byte[] data, String contentType, Authenticator authenticator) throws WSServerStateException, WSNotAuthorizedException;

	void deleteTempObject(String storagePath, Authenticator authenticator) throws WSServerStateException, WSNotAuthorizedException;

	int getTempObjectMaxUrlLength(Authenticator authenticator) throws WSServerStateException, WSNotAuthorizedException;

	void logout(Authenticator authenticator) throws RemoteException, WSNotAuthorizedException, WSServerStateException;

	/**
	 * The returned CompanySession carries the CompanySessionId that keepAlive and releaseSession
	 * take; clientDate passes a Calendar from the caller.
	 */
	CompanySession acquireSession(String companyId, Authenticator authenticator, Calendar clientDate) throws RemoteException, WSServerStateException, WSNotAuthorizedException;

	void reacquireSession(Authenticator authenticator) throws RemoteException, WSServerStateException, WSNotAuthorizedException;

	KeepAliveResponse keepAlive(CompanySessionId sessionId, Authenticator authenticator) throws RemoteException, WSServerStateException, WSNotAuthorizedException;

	/**
	 * Overload that also passes a clientVersion string; both overloads answer with a
	 * KeepAliveResponse whose status tells the client to go on, take the session back or quit.
	 */
	KeepAliveResponse keepAlive(CompanySessionId sessionId, Authenticator authenticator, String clientVersion) throws RemoteException, WSServerStateException, WSNotAuthorizedException;

	List<AuthSession> getOtherAuthSessions(Authenticator authenticator) throws RemoteException, WSNotAuthorizedException, WSServerStateException;

	void releaseSession(CompanySessionId sessionId, Authenticator authenticator) throws RemoteException, WSServerStateException, WSNotAuthorizedException;

	/**
	 * Neither this method nor getAuthGlobalInformation takes an Authenticator: one takes a
	 * username, the other takes nothing.
	 */
	AuthInformation getAuthInformation(String username) throws RemoteException, WSServerStateException;

	AuthInformation getAuthGlobalInformation() throws RemoteException, WSServerStateException;

	/**
	 * Declares MailException, so a sending failure reaches the caller as a checked exception; the
	 * SmtpConf argument has the type that getServerXMLSmtpConf returns.
	 */
	void sendMail(String mail, Authenticator authenticator, SmtpConf smtpConf) throws RemoteException, WSServerStateException, WSNotAuthorizedException, MailException;

	/**
	 * getNamedUsersCount can leave one user out through excludedUser; getNamedAdminsCount below
	 * has no such parameter.
	 */
	int getNamedUsersCount(Authenticator authenticator, NamedUserType userType, OpaqueId licenseGroup, String excludedUser) throws RemoteException, WSNotAuthorizedException, WSServerStateException;

	int getNamedAdminsCount(Authenticator authenticator, NamedUserType userType, OpaqueId licenseGroup) throws RemoteException, WSNotAuthorizedException, WSServerStateException;
}
