package cz.talretro.net.server.database;

import cz.talretro.api.NamedUserType;
import cz.talretro.auth.totp.OTPInfo;
import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.CreateCompanyInfo;
import cz.talretro.net.connector.RefreshToken;
import cz.talretro.net.connector.ServerVariables;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.WSServerStateException;
import cz.talretro.service.exception.NamedUsersLimitExceededException;
import cz.talretro.service.exception.WSUserEmailDuplicatedException;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.AccessInfo;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.GroupInfo;
import cz.talretro.vo.IntegrationInfo;
import cz.talretro.vo.IntegrationService;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.SettingInfo;
import cz.talretro.vo.UserAuth;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.license.LicenseData;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central server storage for settings, licenses, database records, users, groups and access
 * rights.
 */
public interface CentralServerDatabase {
    /**
     * Shared logger, used by the default methods below.
     */
    Logger LOG = LoggerFactory.getLogger(CentralServerDatabase.class);

    /** jmeno databaze centralniho serveru */
    String CENTRAL_DB_NAME = "centralServer";

    /** jmeno vychozi databaze */
    String DEFAULT_DB_NAME = "postgres";

    String readDbSetting(ServerVariables id);

    void putDbSetting(ServerVariables key, String value);

    /**
     * Smaze ulozene nastaveni serveru.
     */
    void deleteDbSetting(ServerVariables key);

    SettingInfo findServerSetting(ServerVariables serverVariables);

    void createOrUpdateSettingInfo(SettingInfo settingInfo);

    IntegrationInfo findIntegration(IntegrationService integrationService);

    void createIntegration(IntegrationInfo integrationInfo);

    void markIntegrationRegistered(IntegrationService integrationService, Date registrationDate);

    byte[] getCertificate(boolean externalLicense);

    void setCertificate(byte[] certificateContent);

    void setCertificate(boolean externalLicense, byte[] certificateContent);

    OpaqueId getDefaultGroup();

    default boolean isDefaultGroup(OpaqueId group) {
        // getDefaultGroup() must not return null. A null group argument yields false.
        return getDefaultGroup().equals(group);
    }

    /**
     * Vyhleda licenci dle id skupiny.
     */
    LicenseData getLicense(OpaqueId group);

    /**
     * Nacte licenci ze stareho schematu centralServeru.
     */
    LicenseData getLicenseFromOldSchema();

	/**
	 * Zmeni licenci skupiny.
	 * @param change Data nove licence
     * @param groupId id skupiny
	 */
	void changeLicense(LicenseData change, OpaqueId groupId) ;

    /**
     * Throws VerificatorException when trying to change license, but warranty is invalid.
     *
     * @param change licence
     * @param groupId id skupiny, do ktere se zmeni licence
     * @param user login jmeno aktualniho uzivatele
     * @throws VerificatorException pri overovani garance
     */
    void changeLicenseAndUpdateDatabase(LicenseData change, OpaqueId groupId, String user) throws VerificatorException;

    /**
     * Vyhleda databazi podle nazvu.
     *
     * @return <code>true</code> pokud existuje, jinak <code>false</code>
     */
    boolean existsDatabaseInfo(String dbName);
    
    /**
     * Vrati pocet databazi s danym nazvem.
     */
    Long findDatabaseInfoCountInternal(String dbName, OpaqueId groupId);

    
    /**
     * Najde informace o databazi podle nazvu.
     *
     * @param nazev Nazev databaze
     */
    DatabaseInfo findDatabaseInfo(String nazev);

    /**
     * Najde informace o databazi pro pripojeni daneho uzivatele.
     *
     * @param nazev Nazev databaze
     * @param user prihlasujici se uzivatel
     */
    DatabaseInfo getConnection(String nazev, UserInfo user);

    /**
     * Najde informace o databazi podle nazvu.
     *
     * @param user Uzivatel
     * @param nazev Nazev databaze
     */
    DatabaseInfo getDatabaseInfo(TalreTroPrincipal user, String nazev, boolean update, boolean checkStavInfo);

    /**
     * Najde informace o databazich.
     *
     * @param forUser Jestli se to ma filtrovat podle uzivatele
     */
    List<DatabaseInfo> findDatabaseInfos(boolean forUser, Boolean jeTVDB, Boolean hasWatcher, UserInfo iInfo);

    /**
     * Seznam databazi pro daneho uzivatele.
     *
     * @param principal kdo o to poptava
     */
    List<DatabaseInfo> listServersInternal(TalreTroPrincipal principal, boolean includeDeleted, boolean attachNonWarrantyData);

    /**
     * Vytvori novou databazi.
     *
     * @param databaseInfo Informace o databazi
     */
    void createDatabaseInfo(DatabaseInfo databaseInfo);


    /**
     * Aktualizuje informace o databazi.
     *
     * @param databaseInfoUpdate informace k aktualizaci
     * @return aktualizovane informace o databazi
     */
    DatabaseInfo updateDatabaseInfo(DatabaseInfoUpdate databaseInfoUpdate);


    /**
     * Deletes company info.
     * @param dbName Nazev databaze.
     */
    void deleteDatabaseInfo(String dbName);

    /**
     * Deletes company info.
     * @param databaseInfo Informace o databazi.
     */
    void deleteDatabaseInfo(DatabaseInfo databaseInfo);

    default DatabaseInfo beginCompanyDeletion(DatabaseInfo databaseInfo) {
        // Deletion that respects the server state.
        return beginCompanyDeletion(databaseInfo, false);
    }

    DatabaseInfo beginCompanyDeletion(DatabaseInfo databaseInfo, boolean ignoreServerState);


    /**
     * Vrati pocet uzivatelu v dane skupine.
     */
    Long findUserInfoCountInternal(OpaqueId group, boolean onlyActive);

	/**
	 * Najde uzivatele podle emailu; pri vice shodach vraci prazdny vysledek.
	 */
	default Optional<UserInfo> findUserByEmail(String email) {
		List<UserInfo> couchUsers = listUsersByEmail(email);
		if (couchUsers.isEmpty()) {
			return Optional.empty();
		}
		// Ambiguous matches are logged with all their usernames and treated as no match.
		if (couchUsers.size() > 1) {
			String userNames = couchUsers.stream().map(UserInfo::getDbUsername).collect(Collectors.joining(", "));
			LOG.error(String.format("%d users (%s) have identical email: '%s'", couchUsers.size(), userNames, email));
			return Optional.empty();
		}
		return Optional.of(couchUsers.get(0));
	}

	/**
	 * Najde uzivatele podle username
	 */
	UserInfo findUser(String userName);

    UserInfo findUser(UserInfo iInfo, String username);

	/**
     * Najde uzivatele podle username
     * @param username Pro koho
     */
	UserInfo findUser(String username, boolean includeCompany);

	/**
	 * Najde autentizacni udaje uzivatele podle username
	 */
	UserAuth findUserAuth(String username);

	/**
     * dohledat administratory prirazene dane databazi
     * @param companyId id firmy
     * @return seznam uzivatelu
     */
	List<UserInfo> findAdminUsers(String companyId);

	/** Najde uzivatele podle SSO identifikatoru */
	UserInfo findUserBySsoIdentifier(String ssoIdentifier);

	/**
     * Dohleda uzivatele ve starem schematu
	 */
	UserInfo findUserOldSchema(String username);

	/** Najde uzivatele podle tokenu pro odeslani noveho hesla */
	UserInfo findUserByResetToken(String resetToken);

    /** Najde uzivatele podle uuid */
    Optional<UserInfo> findUserByUuid(String uuid);

    Optional<UserAuth> findUserAuthByUuid(String uuid);

	/** Zrusi uzivateli token v databazi */
	void clearResetToken(String username);

	/**
	 * Nastavi uzivateli token pro reset hesla
     */
	void setResetToken(String username, String token, Date validity) throws WSServerStateException;

	/** Vygeneruje novy token k obnoveni spojeni */
	RefreshToken generateNewRefreshToken(String username) throws WSServerStateException;

	/** Zrusi token k obnoveni spojeni v databazi */
	void clearRefreshToken(String username);

    /**
     * Lists users for given {@code currentUser}.
	 */
	List<UserInfo> listUsers(TalreTroPrincipal currentUser);

    /**
     * Lists deleted users for given {@code currentUser}.
     */
    List<UserInfo> listDeletedUsers(TalreTroPrincipal currentUser);

    /**
     * Lists system users for given {@code currentUser}.
	 */
	List<UserInfo> listSystemUsers(TalreTroPrincipal currentUser);

    /** Nacte informace o vsech uzivatelich z db */
    List<UserInfo> findUserInfosInternal();

    /** Nacte informace o uzivatelich z danych firem */
	List<UserInfo> findUserInfosFromMyCompanies(Authenticator auth);

    /** Updatne cas posledniho prihlaseni */
	void updateLastLoginDate(String userName);

    /** Updatne cas posledniho volani API */
	void updateLastApiDate(String userName);

    /** Vrati heslo db uzivatele */
	String fetchDatabasePassword(String dbUsername);

	boolean isDatabasePasswordSupported();

	/** Najde informace o OTP */
	OTPInfo fetchOTPInfo(String userName);

	/** Najde interni heslo uzivatele */
	String fetchInternalPassword(String dbUsername);

	/**
     * Zkontroluje unikatnost emailu a limit pojmenovanych uzivatelu a ulozi uzivatele.
	 */
	default void createOrUpdateUserInfo(UserInfo userInfo) throws NamedUsersLimitExceededException, WSUserEmailDuplicatedException {
		// Order matters: email check, then the named user limit, then storage. If either check
		// throws, nothing is stored.
		checkEmailUnique(userInfo);
        CsLicenseHelper.checkNamedUsersLimit(this, userInfo);
		createOrUpdateUserInternal(userInfo);
	}

	/**
	 * Email musi byt unikatni a nedochazet k duplicite
	 */
	default void checkEmailUnique(UserInfo user) throws WSUserEmailDuplicatedException {
		// A blank email is never checked for duplicates.
		if (StringUtils.isBlank(user.getEmail())) {
			return;
		}
		// If the stored email matches after trimming and lowercasing, no duplicate search runs. An
		// existing user therefore keeps an unchanged email even if another user shares it.
		UserInfo oldUser = findUser(user.getUsername());
		if (oldUser != null 
				&& StringUtils.equals(
						convertEmailParameter(oldUser.getEmail()),
						convertEmailParameter(user.getEmail()))) {
			return;
		}
		// Only records with a different username count, so the user's own record never triggers
		// the exception.
		boolean emailDuplicated = listUsersByEmail(user.getEmail()).stream()
				.anyMatch(couchUser -> !StringUtils.equals(couchUser.getUsername(), user.getUsername()));
		if (emailDuplicated) {
			throw new WSUserEmailDuplicatedException(); 
		}
	}
	
	default String convertEmailParameter(String param) {
		return StringUtils.trimToEmpty(param)
			.toLowerCase(Locale.ROOT);
	}
	
	List<UserInfo> listUsersByEmail(String email);

	/**
	 * Vytvori nebo aktualizuje uzivatele.
	 *
	 * @param userInfo Informace o uzivateli
	 */
	void createOrUpdateUserInternal(UserInfo userInfo);

	/**
     * Nastavi heslo uzivatele.
	 */
	void changeUserPassword(UserInfo userInfo, String password);

	/**
	 * Zmeni heslo uzivatele k databazi.
	 *
	 * @param userInfo Informace o uzivateli
	 * @param dbPassword databazove heslo
	 */
	void changeDatabasePassword(UserInfo userInfo, String dbPassword);

	/** Zmeni OTP nastaveni uzivatele */
	void changeOTP(UserInfo user, OTPInfo tajemstvi);

	/**
	 * Smaze uzivatele z centralServeru
	 *
	 * @param userInfo Informace o uzivateli
	 */
	void deleteUserInternal(UserInfo userInfo);

	/** Oznaci uzivatele jako smazaneho v databazi */
	boolean markUserDeleted(String userName);

    /** Zmeni heslo databazove role uzivatele */
	void alterDbRolePassword(UserInfo user, String dbUsername, String encryptedPassword);

	/** Odebere uzivateli pristupy k databazim mimo jeho skupinu */
	void updateAccessForNewGroup(UserInfo iInfo);

    /**
     * Access to all groups is granted exactly to default group members.
     */
    default boolean hasAccessToAllGroups(UserInfo iInfo) {
        return isUserInDefaultGroup(iInfo);
    }

    default boolean isUserInDefaultGroup(UserInfo iInfo) {
        // iInfo must be non-null.
        return isDefaultGroup(iInfo.getLicenseGroup());
    }

    /**
	 * Vyhleda skupinu k tomuto id
     * @param groupId Skupina
     * @param iInfo Vyhledavajici uzivatel
	 */
    GroupInfo findGroup(OpaqueId groupId, UserInfo iInfo);

    default GroupInfo findGroup(OpaqueId groupId, TalreTroPrincipal principal) {
        // principal must be non-null.
        return findGroup(groupId, principal.getUserInfo());
    }

	/**
	 * Seznam skupin pro daneho uzivatele
	 */
	List<GroupInfo> listGroups(TalreTroPrincipal currentUser);

    /** Vyhleda skupinu dle nazvu */
    Optional<GroupInfo> findGroupByName(String name);

	/**
	 * Vytvori nebo updatne skupinu
	 */
	void createOrUpdateGroup(GroupInfo group, TalreTroPrincipal currentUser);

	/**
	 * Smaze skupinu
	 */
	void deleteGroup(OpaqueId groupId, TalreTroPrincipal currentUser);

	/** Vrati pocet pristupu uzivatele k databazi. */
	Long findAccessCount(UserInfo user, DatabaseInfo databaseInfo);

	/** Vyhleda informace o pristupu uzivatele k databazi. */
	AccessInfo findAccessInfo(UserInfo user, DatabaseInfo databaseInfo);

	/** Nacte vsechna prava k vsem databazim <br>
	 *  mapovano username na seznam {@link AccessInfo}
     */
	Map<String, List<AccessInfo>> listAccessInfo();

    /**
     * Vypise prava pro daneho uzivatele
     */
    List<AccessInfo> listAccessInfo(UserInfo user);

	/**
     * Vypise prava k dane databazi
	 */
	List<AccessInfo> listAccessInfo(DatabaseInfo databaseInfo);

	/**
	 * Prirazeni uzivatele k databazi.
	 */
	void createOrUpdateAccessInfoInternal(AccessInfo accessInfo);

	/** Odebere uzivateli pristup k databazi. */
	void deleteAccessInternal(UserInfo userInfo, String dbName);

	/**
     * Uklidi dlouhotrvajici zaznamy dane firmy
	 */
	void deleteLongLasting(CompanyDatabase db);

	/**
     * Najde firmu k prejmenovani a oznaci ji.
     */
    OpaqueId findAndSetRenaming(String dbVersion, boolean enforceUpdating);

    /** nastavi prvni databazi, jejiz verze je starsi */
    OpaqueId findOldAndSetUpdating();

	/** Vraci pocet predvytvorenych nebo vytvarenych firem */
	int countPrecreatedOrCreating(String dbName);

	OpaqueId getNextIdCsPrefirma();

	/** Vytvori novou prefirmu */
	void createPrefirma(OpaqueId idCsPrefirma, CreateCompanyInfo newData, String generatedDb);

	/**
	 * Vrati nazev databaze prefirmy
	 */
	String findPrefirmaDbName(OpaqueId idCsPrefirma);

	/**
	 * Oznaci prefirmu jako vytvorenou
	 */
	void markPrefirmaAsCreated(OpaqueId idCsPrefirma);

	/** Smaze prefirmu s id */
	void deletePrefirma(OpaqueId idCsPrefirma);

    String getVersion();
	String getPgsqlVersion();

	boolean isDatabaseSchemaOld();

	void updateCentralServerDatabase(DatabaseInfo dbInfo);

    /** Updatne schema, pokud je stare, pripadne ho i zalozi. */
    void createAndUpdateCentralDatabase() throws Exception;

    /**
     * Zjisti, zda vyprsela garance.
     */
    boolean isWarrantyExpired(boolean force) throws VerificatorException;
    
    /** Obnovi informace o garanci. */
    void refreshWarrantyInfo();

    String getInstanceId();

    boolean isWatchingChanges(String companyId);

    void setWatchingChanges(String companyId, boolean watching);
    
    List<String> listCompanyIdsWithWatchingChangesEnabled();

    boolean isSchemaUpToDate();

    /**
     * @return pocet pojmenovanych uzivatelu daneho typu
     */
    default int getNamedUsersCount(NamedUserType userType){
        // Counts with no group and no company name given.
        return getNamedUsersCount(userType, null,null);
    }

    /**
     * @param userType type of local user
     * @param idCsSkupina ACL company group id
     * @param companyName  company name (dbname)  or null
     * @return pocet pojmenovanych uzivatelu daneho typu
     */
    int getNamedUsersCount(NamedUserType userType, OpaqueId idCsSkupina, String companyName);

    /**
     * @return pocet pojmenovanych administratoru daneho typu
     */
    int getNamedAdminsCount(NamedUserType userType, OpaqueId idCsSkupina);

    /**
     * Poskytne mapu s poctem pojmenovaneho uzivatele daneho typu pro kazdou skupinu.
     *
     * @param userType typ pojm. uzivatele
     * @return mapa: klic - skupina, hodnota - pocet uzivatelu daneho typu pro danou skupinu
     */
    Map<OpaqueId, Integer> getNamedUsersCountByGroup(NamedUserType userType);

    /**
     * Prepne pojmenovane uzivatele kategorie normal na automaticke.
     *
     * @param userName aktualne prihlaseny uzivatel
     * @param idCsSkupina zmenena skupina
     * @return pocet prepnutych uzivatelu
     */
    int switchNormalUsersToAutomatic(OpaqueId idCsSkupina, String userName);

    /**
     * Prepne aktivniho pojmenovaneho uzivatele kategorie API na neaktivniho.
     *
     * @param idCsSkupina skupina
     * @return pocet prepnutych uzivatelu
     */
    int switchApiUserToInactive(OpaqueId idCsSkupina, String userName);

    RefreshToken fetchRefreshToken(String username);
    
    default String getNewUserUuid() {
        // A new random UUID on every call.
        return UUID.randomUUID().toString();
	}

    void disableCompanyWatching(String dbName);

    void updateAccessForNewCompanyGroup(DatabaseInfo databaseInfo);

	void testDirectConnection() throws DatabaseConnectException, InsuficientDbRoleException;

	String getRecentlyActiveAdmin(OpaqueId groupId);

}
