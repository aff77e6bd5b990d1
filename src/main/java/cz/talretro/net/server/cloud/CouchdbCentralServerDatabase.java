/*
 * Persists the central server's records as documents in one CouchDB database, kept apart per
 * server instance by prefixing every document id with the instance name and "@". The records are
 * settings, integration keys, the certificate, license groups, companies with their per-user
 * access maps, users and pre-created companies. Single records are read by id through db.get, and
 * lists come from the view helpers, which are always given the instance. Setting reads pass
 * through a static cache that every write of that setting evicts. Concurrent writers are handled
 * by CouchDB revision conflicts, which some paths retry by re-reading the document. Startup
 * creates the default group documents, and a few operations run SQL on PostgreSQL through the
 * connection manager.
 */
package cz.talretro.net.server.cloud;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.talretro.api.ConnectionType;
import cz.talretro.api.NamedUserType;
import cz.talretro.auth.totp.OTPInfo;
import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.CreateCompanyInfo;
import cz.talretro.net.connector.RefreshToken;
import cz.talretro.net.connector.ServerVariables;
import cz.talretro.net.server.database.AbstractCentralServerDatabase;
import cz.talretro.net.server.database.CompanyDatabase;
import cz.talretro.net.server.database.DatabaseConnectException;
import cz.talretro.net.server.database.DatabaseInfoUpdate;
import cz.talretro.net.server.database.InsuficientDbRoleException;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.http.error.CompanyNotFoundException;
import cz.talretro.net.server.http.error.CompanyStateException;
import cz.talretro.net.server.http.error.LocalizedBusinessException;
import cz.talretro.net.server.rmi.LicenseWarranty;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.service.PrecreateHelper;
import cz.talretro.service.exception.LicenseGroupNotFoundException;
import cz.talretro.sql.v.CompanySchemaVersionInfo;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.util.WSDatabaseUtil;
import cz.talretro.util.WSStreamUtil;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.WSUtils;
import cz.talretro.util.jdbc.TxManager;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.ektorp.AttachmentInputStream;
import org.ektorp.CouchDbConnector;
import org.ektorp.DbAccessException;
import org.ektorp.DocumentNotFoundException;
import org.ektorp.DocumentOperationResult;
import org.ektorp.UpdateConflictException;
import org.ektorp.http.HttpResponse;
import org.ektorp.http.RestTemplate;
import org.ektorp.http.StdResponseHandler;
import org.ektorp.support.CouchDbDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance serves exactly one server instance name, so two objects built with different names
 * share the CouchDB database but never address each other's documents, except through the static
 * settings cache, whose keys also carry the name.
 */
public final class CouchdbCentralServerDatabase extends AbstractCentralServerDatabase {

	private static final Logger LOG = LoggerFactory.getLogger(CouchdbCentralServerDatabase.class);

	/**
	 * Maximální počet pokusů při hromadné modifikaci dokumentů.
	 */
	private static final int MAX_BULK_UPDATE_ATTEMPTS = 2;
	/**
	 * Total number of tries, including the first, that retryUpdateConflict makes before rethrowing
	 * a revision conflict, so at most four retries follow the first try.
	 */
	private static final int MAX_UPDATE_CONFLICT_ATTEMPTS = 5;

	/**
	 * Instance name that scopes every document id and every view query in this class; the
	 * constructor rejects null.
	 */
	private final String instance;
	/**
	 * Derived once from the instance, for example instance "prod" gives "prod@", so a company
	 * named "acme" is stored under "prod@company#acme".
	 */
	private final String idPrefix;

	private final ServerDbConnManager serverConnManager;

	/**
	 * Shared central database connector taken from the holder; every document of every kind
	 * handled here lives in it.
	 */
	private final CouchDbConnector db;

	/**
	 * Query helpers for the views; every call here passes the instance so results stay within this
	 * server's documents.
	 */
	private final CouchGroupViews groupViews;
	private final CouchCompanyViews companyViews;
	private final CouchUserViews userViews;
	private final CouchPrecreateViews precreateViews;

	/**
	 * Guards the recomputation in isWarrantyExpired so that concurrent callers run
	 * LicenseWarranty.test only once per refresh request.
	 */
	private final Lock refreshWarrantyLock = new ReentrantLock();
	/**
	 * Starts true so the first isWarrantyExpired call computes the value; refreshWarrantyInfo sets
	 * it back to true to force a new check.
	 */
	private volatile boolean refreshWarrantyInfo = true;
	/**
	 * Cached result of the last warranty test; it starts as expired until the first check has run.
	 */
	private volatile boolean warrantyExpired = true;

	/**
	 * Takes the instance name from the holder and delegates, so both constructors end with
	 * identical state.
	 */
	public CouchdbCentralServerDatabase(ServerDbConnManager serverConnManager, CouchdbHolder couchdbHolder, HardcodedInstanceNameHolder instance) {
		this(serverConnManager, couchdbHolder, instance.getName());
	}

	public CouchdbCentralServerDatabase(ServerDbConnManager serverConnManager, CouchdbHolder couchdbHolder, String instance) {
		LOG.debug("CouchdbCentralServerDatabase(serverConnManager, couchdbHolder, instance={})", instance);
		Objects.requireNonNull(instance, "instance is null");
		this.instance = instance;
		this.idPrefix = instance + "@";

		this.serverConnManager = serverConnManager;

		this.db = couchdbHolder.centralServerDb();

		this.groupViews = couchdbHolder.getGroupViews();
		this.companyViews = couchdbHolder.getCompanyViews();
		this.userViews = couchdbHolder.getUserViews();
		this.precreateViews = couchdbHolder.getPrecreateViews();
	}

	@Override
	public String getInstanceId() {
		return instance;
	}

	/**
	 * Convenience overload that writes every given document, with no filter.
	 */
	private <T extends CouchDbDocument> int bulkUpdate(Class<T> c, List<T> docs, Updater<T> u) {
		return bulkUpdate(c, docs, u, null);
	}

	/**
	 * Applies the filter once, then runs the updater and a bulk write for up to
	 * MAX_BULK_UPDATE_ATTEMPTS rounds. After each round only the documents whose bulk result was
	 * erroneous stay queued, re-read with their current revision. The return value is the number of
	 * accepted documents minus what is still queued after the last round: for 10 documents with 1 still failing it is
	 * 9. A document that vanished meanwhile is dropped from the queue, so it counts toward the
	 * result. Documents the filter rejected are never written.
	 */
	private <T extends CouchDbDocument> int bulkUpdate(Class<T> c, List<T> docs, Updater<T> u, Filter<T> f) {
		LOG.debug("bulkUpdate(c={}, docs={}, updater={}, filter={})", c, docs, u, f);
		// The queue is always a new list, so clearing and refilling it below never touches the
		// caller's list.
		List<T> queue = f == null ? new ArrayList<>(docs) : new ArrayList<>(docs.size());
		if (f != null) {
			for (T d : docs) {
				if (f.accept(d)) {
					queue.add(d);
				}
			}
		}

		// Counted after filtering and before any write, so documents the filter rejects are not
		// part of the result.
		int accepted = queue.size();

		// Provede až 2 pokusy. Opakujeme všechny, které skončily bulk chybou.
		for (int i = 0; i < MAX_BULK_UPDATE_ATTEMPTS; i++) {
			// The updater runs again in every round because documents re-read after a failed round
			// carry the current revision but not the change.
			for (T d : queue) {
				u.update(d);
			}
			// One bulk request writes the whole queue; the results list only the documents that
			// failed, so the queue is rebuilt from those results.
			List<DocumentOperationResult> results = db.executeBulk(queue);
			queue.clear();
			for (DocumentOperationResult res : results) {
				if (res.isErroneous()) {
					try {
						// Re-reads by id to get the current revision for the next round; a
						// document deleted meanwhile throws DocumentNotFoundException and is left
						// out.
						queue.add(db.get(c, res.getId()));
					} catch (DocumentNotFoundException e) {
						// fatal error, nelze opakovat, přeskočit
					}
				}
			}
		}

		return accepted - queue.size();
	}

	/**
	 * Shared by all instances of this class in the JVM; the key is the instance name, "@" and the
	 * variable key, so names do not collide.
	 */
	private static final ConcurrentMap<String, Object> SETTINGS_CACHE = new ConcurrentHashMap<>();
	/**
	 * Sentinel stored for a setting that has no document, because ConcurrentHashMap cannot hold
	 * null values; a cached miss therefore skips the database as well.
	 */
	private static final Object NULL = new Object();

	/**
	 * Evicts one cached setting, so a later readDbSetting for that instance and variable reloads
	 * the document.
	 */
	public static final SettingsChangedListener SETTINGS_CHANGED_LISTENER = new SettingsChangedListener() {
		@Override
		public void onSettingsChanged(String instance, String variableName) {
			SETTINGS_CACHE.remove(instance + '@' + variableName);
		}
	};

	@Override
	public String readDbSetting(ServerVariables var) {
		LOG.debug("readDbSetting(var={})", var);
		// A hit returns without any database access, and this includes a cached absence stored as
		// NULL.
		Object res = SETTINGS_CACHE.get(getVariableCacheKey(var));
		if (res != null) {
			return unmaskNull(res);
		} else {
			String value;
			try {
				// A missing setting document throws DocumentNotFoundException, which is turned
				// into null and cached like any value.
				CouchSetting setting = getCouchSetting(var);
				value = setting.getValue();
			} catch (DocumentNotFoundException e) {
				value = null;
			}
			SETTINGS_CACHE.put(getVariableCacheKey(var), maskNull(value));
			return value;
		}
	}

	/**
	 * The cache key differs from the document id: for instance "prod" and key "X" the key is
	 * "prod@X" while the document id is "prod@setting#X".
	 */
	private String getVariableCacheKey(ServerVariables var) {
		return instance + '@' + var.getKey();
	}

	private Object maskNull(String value) {
		return value == null ? NULL : value;
	}

	/**
	 * Reverses maskNull, so the sentinel becomes null again and every other value is returned as
	 * its string.
	 */
	private String unmaskNull(Object value) {
		return value == NULL ? null : value.toString();
	}

	@Override
	public void putDbSetting(ServerVariables var, String value) {
		LOG.debug("putDbSetting(var={}, value={})", var, value);
		// Loads the existing document so the update carries its revision; a missing one is created
		// fresh with the derived id.
		CouchSetting setting;
		try {
			setting = getCouchSetting(var);
		} catch (DocumentNotFoundException e) {
			setting = new CouchSetting();
			setting.setId(getVariableId(var));
		}
		setting.setValue(value);

		// Evicted before the write, so even when the write throws, the next read goes back to the
		// database instead of serving the old cached value.
		SETTINGS_CACHE.remove(getVariableCacheKey(var));

		// A document built above has no revision yet, so it needs create; a loaded one needs
		// update with its revision.
		if (setting.isNew()) {
			db.create(setting);
		} else {
			db.update(setting);
		}
	}

	@Override
	public void deleteDbSetting(ServerVariables var) {
		LOG.debug("deleteDbSetting(var={})", var);
		try {
			// The cache entry is removed before the lookup, so it is evicted even when no document
			// exists.
			SETTINGS_CACHE.remove(getVariableCacheKey(var));
			CouchSetting setting = getCouchSetting(var);
			db.delete(setting);
		} catch (DocumentNotFoundException e) {
			// nothing to delete
		}
	}

	@Override
	public SettingInfo findServerSetting(ServerVariables var) {
		LOG.debug("findServerSetting(var={})", var);
		// Goes through readDbSetting, so it uses and fills the same cache; a null value gives null
		// rather than an empty SettingInfo.
		String value = readDbSetting(var);
		if (value == null) {
			return null;
		} else {
			return new SettingInfo(var, value);
		}
	}

	@Override
	public void createOrUpdateSettingInfo(SettingInfo settingInfo) {
		// Stores the setting value under its key through putDbSetting, which also evicts the
		// cache.
		putDbSetting(settingInfo.getKlic(), settingInfo.getHodnota());
	}

	@Override
	public IntegrationInfo findIntegration(IntegrationService service) {
		LOG.debug("findIntegration(service={})", service);
		try {
			// Copies the stored fields into a new IntegrationInfo; a missing document yields null
			// instead of an exception.
			CouchIntegration doc = db.get(CouchIntegration.class, getIntegrationId(service));
			IntegrationInfo result = new IntegrationInfo();
			result.setService(service);
			result.setInstanceRef(doc.getInstanceRef());
			result.setPrivateKey(doc.getPrivateKey());
			result.setPublicKey(doc.getPublicKey());
			result.setRegisteredAt(doc.getRegisteredAt());
			return result;
		} catch (DocumentNotFoundException e) {
			return null;
		}
	}

	@Override
	public void createIntegration(IntegrationInfo integration) {
		LOG.debug("createIntegration(integration={})", integration);
		// The id comes from the service code, so a second create for the same service collides
		// with the existing document.
		CouchIntegration doc = new CouchIntegration();
		doc.setId(getIntegrationId(integration.getService()));
		doc.setInstanceRef(integration.getInstanceRef());
		doc.setPrivateKey(integration.getPrivateKey());
		doc.setPublicKey(integration.getPublicKey());
		doc.setRegisteredAt(integration.getRegisteredAt());

		db.create(doc);
	}

	@Override
	public void markIntegrationRegistered(IntegrationService service, Date registeredAt) {
		LOG.debug("markIntegrationRegistered(service={}, registeredAt={})", service, registeredAt);
		// Unlike findIntegration, a missing document is not caught here, so
		// DocumentNotFoundException reaches the caller.
		CouchIntegration doc = db.get(CouchIntegration.class, getIntegrationId(service));
		doc.setRegisteredAt(registeredAt);
		db.update(doc);
	}

	private String getIntegrationId(IntegrationService service) {
		// For instance "prod" and service code "X" the id is "prod@integration#X".
		return idPrefix + "integration#" + service.getCode();
	}

	private CouchSetting getCouchSetting(ServerVariables var) {
		return db.get(CouchSetting.class, getVariableId(var));
	}

	private String getVariableId(ServerVariables var) {
		return idPrefix + "setting#" + var.getKey();
	}

	/**
	 * A missing firewall document is not caught, so DocumentNotFoundException reaches the caller.
	 */
	public CouchFirewall getFirewall() {
		return db.get(CouchFirewall.class, idPrefix + "firewall");
	}

	// Stažení certifikátu
	@Override
	public byte[] getCertificate(boolean global) {
		LOG.debug("getCertificate(global={})", global);
		// The bytes are read from the attachment named "certificate" on the instance's certificate
		// document; a missing document gives null and an I/O failure becomes a RuntimeException.
		try (AttachmentInputStream attachment = db.getAttachment(createCertificateId(), "certificate")) {
			return WSStreamUtil.readWholeStream(attachment);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (DocumentNotFoundException e) {
			return null;
		}
	}

	@Override
	public void setCertificate(byte[] cert) {
		LOG.debug("setCertificate(cert={})", cert);
		CouchCertificate certificate;
		try {
			// Load-or-create as in putDbSetting, so the existing revision is kept when a
			// certificate is replaced.
			certificate = getCouchCertificate();
		} catch (DocumentNotFoundException e) {
			certificate = new CouchCertificate();
			certificate.setId(createCertificateId());
		}
		certificate.setCertificate(cert);

		if (certificate.isNew()) {
			db.create(certificate);
		} else {
			db.update(certificate);
		}
	}

	private CouchCertificate getCouchCertificate() {
		return db.get(CouchCertificate.class, createCertificateId());
	}

	private String createCertificateId() {
		return idPrefix + "certificate";
	}

	@Override
	protected OpaqueId getDefaultGroupImpl() {
		try {
			CouchGroupGlobals defaultGroup = getCouchGroupGlobals();
			String defaultLicenseDocId = idPrefix + "group#" + defaultGroup.getDefaultGroupId();
			// A globals document that points to a deleted group is an error, not a reason to fall
			// back, so LicenseGroupNotFoundException is thrown.
			if (!db.contains(defaultLicenseDocId)) {
				throw new LicenseGroupNotFoundException(String.format("Default license not found: %s refers to non existing document: %s", defaultGroup.getId(), defaultLicenseDocId));
			}
			return new OpaqueId(defaultGroup.getDefaultGroupId());
		} catch (DocumentNotFoundException e) {
			// Fallback order: create a group when none exist, take the only group, else the group
			// of the license-managing user who logged in last, else the group of any user who
			// logged in last, else the first group.
			LOG.warn("Default license group not defined: {}", e.getMessage());

			List<CouchGroup> groups = groupViews.findByInstance(instance);
			// No group exists at all, so a group named "default" is created and recorded as the
			// default.
			if (groups.isEmpty()) {
				LOG.info("No groups exist in the system. Creating default group.");

				GroupInfo newDefaultGroup = new GroupInfo();
				newDefaultGroup.setNazev("default");

				OpaqueId newGroupId = createGroupInternal(newDefaultGroup);
				setDefaultGroup(newGroupId.stringValue());
				return newGroupId;
			} else if (groups.size() == 1) {
				CouchGroup singleGroup = groups.get(0);
				setDefaultGroup(singleGroup.getAppId());
				return new OpaqueId(singleGroup.getAppId());
			} else {
				// The user lists are only loaded when several groups exist, so the cheaper cases
				// above need no user query.
				List<CouchUser> allUsers = userViews.findByInstance(instance, false, false);
				List<CouchUser> licenseMgmtUsers = allUsers.stream().filter(CouchUser::isLicense_mgmt).collect(Collectors.toList());

				Optional<CouchUser> mostRecentLicenseMgmtUser = findMostRecentlyLoggedInUser(licenseMgmtUsers);
				// A user without a group does not decide the default, and the search moves on to
				// all users.
				if (mostRecentLicenseMgmtUser.isPresent() && mostRecentLicenseMgmtUser.get().getSkupina() != null) {
					String groupId = mostRecentLicenseMgmtUser.get().getSkupina();
					setDefaultGroup(groupId);
					return new OpaqueId(groupId);
				} else {
					Optional<CouchUser> mostRecentUser = findMostRecentlyLoggedInUser(allUsers);
					if (mostRecentUser.isPresent() && mostRecentUser.get().getSkupina() != null) {
						String groupId = mostRecentUser.get().getSkupina();
						setDefaultGroup(groupId);
						return new OpaqueId(groupId);
					}

					// Reached when no user has both a login date and a group; the first group in
					// view order is used.
					String groupId = groups.get(0).getAppId();
					setDefaultGroup(groupId);
					return new OpaqueId(groupId);
				}
			}
		}
	}

	/**
	 * Users without a login date are skipped; for logins on two different days the later one wins,
	 * and an empty result comes back when no user has a date.
	 */
	private Optional<CouchUser> findMostRecentlyLoggedInUser(List<CouchUser> users) {
		return users.stream()
				.filter(user -> user.getLastLoginDate() != null)
				.max(Comparator.comparing(CouchUser::getLastLoginDate));
	}

	/**
	 * Load-or-create of the globals document, so setting a default works before the document
	 * exists.
	 */
	private void setDefaultGroup(String groupId) {
		CouchGroupGlobals groupGlobals;
		try {
			groupGlobals = getCouchGroupGlobals();
		} catch (DocumentNotFoundException e) {
			groupGlobals = new CouchGroupGlobals();
			groupGlobals.setId(getGroupGlobalsId());
		}
		groupGlobals.setDefaultGroupId(groupId);
		if (groupGlobals.isNew()) {
			db.create(groupGlobals);
		} else {
			db.update(groupGlobals);
		}
	}

	private CouchGroupGlobals getCouchGroupGlobals() {
		return db.get(CouchGroupGlobals.class, getGroupGlobalsId());
	}

	private String getGroupGlobalsId() {
		return idPrefix + "group_globals";
	}

	// Načtení licence
	@Override
	public LicenseData getLicense(OpaqueId idCsSkupina) {
		LOG.debug("getLicense(idCsSkupina={})", idCsSkupina);
		// A null group means the default group, which may create and record a default group as a
		// side effect.
		if (idCsSkupina == null) {
			idCsSkupina = getDefaultGroup();
		}

		// The license is the attachment named "license" on the group document; a missing document
		// or attachment gives null.
		try (AttachmentInputStream attachment = db.getAttachment(createGroupId(idCsSkupina), "license")) {
			byte[] licenseBytes = WSStreamUtil.readWholeStream(attachment);
			LicenseData result = new LicenseData();
			result.setLicense(licenseBytes);
			return result;
		} catch (DocumentNotFoundException e) {
			return null;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public LicenseData getLicenseFromOldSchema() {
		throw new AssertionError();
	}

	// Hledání uživatelů podle emailu
	@Override
	public List<UserInfo> listUsersByEmail(String email) {
		// A database access failure is logged and turned into an empty list, so callers cannot
		// tell it from no match.
		LOG.debug("findUsersByEmail(email={})", email);
		try {
			return userViews.findByInstanceAndEmail(instance, convertEmailParameter(email)).stream()
						.map(this::convertUser)
						.collect(Collectors.toList());
		} catch (DbAccessException e) {
			LOG.error("Problem while finding users by email", e);
			return Collections.emptyList();
		}
	}

	// Hledání uživatele podle resetokenu
	@Override
	public UserInfo findUserByResetToken(String resetToken) {
		LOG.debug("findUserByResetToken()");
		// A blank token returns null before any query, and a non-blank one is trimmed, so
		// surrounding spaces still match.
		if (StringUtils.isBlank(resetToken)) {
			return null;
		}

		try {
			CouchUser couchUser = userViews.findByInstanceAndResetToken(instance, resetToken.trim());
			return couchUser != null ? convertUser(couchUser) : null;
		} catch (DbAccessException e) {
			LOG.error("Problem while finding user by reset token", e);
			return null;
		}
	}

	@Override
	public Optional<UserInfo> findUserByUuid(String uuid) {
		LOG.debug("findUserByUuid(uuid={})", uuid);
		// A blank uuid gives an empty Optional without a query; query failures are logged and also
		// give an empty Optional.
		if (StringUtils.isBlank(uuid)) {
			return Optional.empty();
		}

		try {
			CouchUser couchUser = userViews.findByInstanceAndUuid(instance, uuid);
			return Optional.ofNullable(couchUser != null ? convertUser(couchUser) : null);
		} catch (DbAccessException e) {
			LOG.error("Problem while finding user by reset UUID", e);
			return Optional.empty();
		}
	}

	@Override
	public Optional<UserAuth> findUserAuthByUuid(String uuid) {
		LOG.debug("findUserAuthByUuid(uuid={})", uuid);
		if (StringUtils.isBlank(uuid)) {
			return Optional.empty();
		}

		try {
			// Same lookup as findUserByUuid but returns the auth bundle with the password hash,
			// OTP data and refresh token.
			CouchUser couchUser = userViews.findByInstanceAndUuid(instance, uuid);
			return Optional.ofNullable(couchUser != null ? getAuth(couchUser) : null);
		} catch (DbAccessException e) {
			LOG.error("Problem while finding user by reset UUID", e);
			return Optional.empty();
		}
	}

	// Změna licence
	@Override
	public void changeLicense(LicenseData licenseData, OpaqueId idCsSkupina) {
		LOG.debug("changeLicense(licenseData={}, idCsSkupina={})", licenseData, idCsSkupina);

		// A missing group throws DocumentNotFoundException; a null licenseData clears the stored
		// license.
		CouchGroup group = getCouchGroup(idCsSkupina);
		group.setLicense(licenseData != null ? licenseData.getLicense() : null);

		db.update(group);
	}

	// Informace o existenci firmy
	@Override
	public boolean existsDatabaseInfo(String dbNazev) {
		// Only checks that the company document id exists for this instance, without loading the
		// document.
		return db.contains(idPrefix + "company#" + dbNazev);
	}

	// Počet údajových databází
	@Override
	public Long findDatabaseInfoCountInternal(String dbName, OpaqueId idCsSkupina) {
		LOG.debug("findDatabaseInfoCountInternal(dbName={}, idCsSkupina={})", dbName, idCsSkupina);

		// Four cases: no name and no group counts all companies, no name with a group counts that
		// group, a name without a group gives 0 or 1 for existence, and a name with a group gives
		// 1 only when the company belongs to that group.
		if (dbName == null) {
			if (idCsSkupina == null) {
				return companyViews.countByInstance(instance);
			} else {
				return companyViews.countByInstanceAndGroup(instance, idCsSkupina.stringValue());
			}
		}

		if (idCsSkupina == null) {
			return existsDatabaseInfo(dbName) ? 1L : 0L;
		}

		try {
			CouchCompany company = getCouchCompany(dbName);
			// A company with a null group throws NullPointerException here.
			return company.getSkupina().equals(idCsSkupina.stringValue()) ? 1L : 0L;
		} catch (DocumentNotFoundException e) {
			return 0L;
		}
	}

	private DatabaseInfo convertCompany(CouchCompany couchCompany) {
		DatabaseInfo company = new DatabaseInfo();
		// A constant id, because documents here have no numeric key; recordId below identifies the
		// company instead.
		company.setId(-2);
		company.setDbHost(couchCompany.getDbHost());
		company.setStickZone(couchCompany.getStickZone());
		company.setDbNazev(couchCompany.getDbNazev());
		company.setAutostart(couchCompany.isAutostart());
		company.setCreateDt(couchCompany.getCreated());
		company.setLicenseGroup(new OpaqueId(couchCompany.getSkupina()));
		company.setNazev(couchCompany.getNazev());
		company.setShow(couchCompany.isShow());
		// The creation time in milliseconds, or the document id when no creation time is stored; a
		// company created at epoch millis 1000 gets recordId "1000".
		company.setRecordId(couchCompany.getCreated() == null ? couchCompany.getId() : Long.toString(couchCompany.getCreated().getTime()));
		// valueOf throws IllegalArgumentException when the stored state string does not name a
		// DB_STAV constant.
		company.setStavEnum(DatabaseInfo.DB_STAV.valueOf(couchCompany.getStav()));
		company.setWatchingChanges(couchCompany.isWatchingChanges());
		// Only the user names with access are copied, in a new set; admin flags and connection
		// types stay in the document.
		Set<String> accesses = new LinkedHashSet<>(couchCompany.getHasAccess().keySet());
		company.setHasAccess(accesses);
		return company;
	}

	// Informace o firmě
	@Override
	public DatabaseInfo findDatabaseInfo(String dbNazev) {
		try {
			CouchCompany company = getCouchCompany(dbNazev);
			return convertCompany(company);
		} catch (DocumentNotFoundException e) {
			return null;
		}
	}

	/**
	 * Returns the company only when the user has an entry in its access map, and with onlyShow
	 * also requires the show flag.
	 */
	private DatabaseInfo getConnection(String serverId, UserInfo userInfo, boolean onlyShow) {
		LOG.debug("getConnection(serverId={}, userInfo={}, onlyShow={})", serverId, userInfo, onlyShow);

		CouchCompany company = null;
		try {
			company = getCouchCompany(serverId);
		} catch (DocumentNotFoundException e) {
			return null;
		}

		// Access is looked up by user name as the map key, so the name must match exactly.
		CouchCompanyAccess access = company.getHasAccess().get(userInfo.getUsername());
		if (access == null) {
			return null;
		}

		// Converts the company through findDatabaseInfo, which reads the document from the
		// database a second time.
		DatabaseInfo databaseInfo = findDatabaseInfo(serverId);

		if (onlyShow && !databaseInfo.getShow()) {
			return null;
		}

		return databaseInfo;
	}

	@Override
	public DatabaseInfo getConnection(String serverId, UserInfo userInfo) {
		return getConnection(serverId, userInfo, true);
	}

	@Override
	public DatabaseInfo getDatabaseInfo(TalreTroPrincipal user, String companyId, boolean limitToUser, boolean showCompany) {
		LOG.debug("getDatabaseInfo(user={}, companyId={}, limitToUser={}, showCompany={})", user, companyId, limitToUser, showCompany);
		DatabaseInfo company;
		// With limitToUser the user's access entry is required, but hidden companies are not
		// filtered at this step.
		if (limitToUser) {
			company = getConnection(companyId, user.getUserInfo(), false);
		} else {
			company = findDatabaseInfo(companyId);
		}

		// The showCompany check applies to both lookup paths, so hidden companies are dropped
		// whichever way they were found.
		if (showCompany && company != null && !company.getShow()) {
			return null;
		}

		// A server-authenticated principal passes the license group check for every company.
		if (company != null && !isCorrectLicenseGroup(company, user)) {
			return null;
		}

		return company;
	}

	@Override
	public List<DatabaseInfo> findDatabaseInfos(boolean withAccess, Boolean admin, Boolean connected, UserInfo userInfo) {
		LOG.debug("findDatabaseInfos(withAccess={}, admin={}, connected={}, userInfo={})", withAccess, admin, connected, userInfo);

		List<CouchCompany> companies;
		if (withAccess) {
			// Filtering by access needs the user name, so a null user fails fast with
			// NullPointerException instead of querying.
			Objects.requireNonNull(userInfo, "userInfo must be set when withAccess=true");
			if (admin != null) {
				// A non-null admin narrows the result to access entries with that admin flag; null
				// accepts both kinds.
				companies = companyViews.findByAccessByInstanceAndUserAndAdmin(instance, userInfo.getUsername(), admin);
			} else {
				companies = companyViews.findByAccessByInstanceAndUser(instance, userInfo.getUsername());
			}
		} else {
			companies = companyViews.findByInstance(instance);
		}

		List<DatabaseInfo> result = new ArrayList<>();
		for (CouchCompany company : companies) {
			// connected is matched against the show flag; null keeps all companies.
			if (connected != null && company.isShow() != connected) {
				continue;
			}
			DatabaseInfo dbInfo = convertCompany(company);
			if (isCorrectLicenseGroup(dbInfo, userInfo)) {
				result.add(dbInfo);
			}
		}

		// Sorted by display name with the shared string comparator, so callers get a stable order
		// whatever the view returns.
		final Comparator<String> strComp = WSStringUtils.getComparator();
		Collections.sort(result, new Comparator<DatabaseInfo>() {
			@Override
			public int compare(DatabaseInfo o1, DatabaseInfo o2) {
				return strComp.compare(o1.getNazev(), o2.getNazev());
			}
		});

		return result;
	}

	private boolean isCorrectLicenseGroup(DatabaseInfo company, TalreTroPrincipal user) {
		// Server authentication bypasses the group check; otherwise the user-level rule below
		// decides.
		return user.isServerAuth() || isCorrectLicenseGroup(company, user.getUserInfo());
	}

	private boolean isCorrectLicenseGroup(DatabaseInfo company, UserInfo userInfo) {
		// No user or no user group means no restriction, which also covers calls where
		// findDatabaseInfos gets a null user.
		if (userInfo == null || userInfo.getLicenseGroup() == null) {
			return true;
		}

		if (isUserInDefaultGroup(userInfo)) {
			return true;
		}

		// Otherwise the company's group must equal the user's; a company with a null group is
		// never visible to such users.
		return company.getLicenseGroup() != null && company.getLicenseGroup().equals(userInfo.getLicenseGroup());
	}

	@Override
	protected void attachUserAccessList(List<DatabaseInfo> dbInfoList) {

	}

	@Override
	public List<String> listCompanyIdsWithWatchingChangesEnabled() {
		LOG.debug("listCompanyIdsWithWatchingChangesEnabled()");
		// Only the company names are returned, in view order.
		List<CouchCompany> companies = companyViews.findWithWatchingChangesEnabledByInstance(instance);
		List<String> result = new ArrayList<>(companies.size());
		for (CouchCompany company : companies) {
			result.add(company.getDbNazev());
		}
		return result;
	}

	@Override
	public List<DatabaseInfo> listServersInternal(TalreTroPrincipal user, boolean autostart, boolean show) {
		LOG.debug("listServersInternal(user={}, autostart={}, show={})", user, autostart, show);
		List<CouchCompany> companies;
		// Server principals and users who manage all see every company; other users see only
		// companies where their principal name has an access entry.
		if (user.isServerAuth() || user.getUserInfo().isManageAll()) {
			companies = companyViews.findByInstance(instance);
		} else {
			companies = companyViews.findByAccessByInstanceAndUser(instance, user.getName());
		}

		List<DatabaseInfo> result = new ArrayList<>();
		for (CouchCompany company : companies) {
			// Flags set to false do not filter; show or autostart set to true keep only companies
			// with that flag set.
			if (show && !company.isShow()) {
				continue;
			}
			if (autostart && !company.isAutostart()) {
				continue;
			}
			DatabaseInfo dbInfo = convertCompany(company);
			if (isCorrectLicenseGroup(dbInfo, user)) {
				result.add(dbInfo);
			}
		}
		return result;
	}

	// Uložení nové databáze firmy
	@Override
	protected void createDatabaseInfoImpl(DatabaseInfo databaseInfo) {
		LOG.debug("createDatabaseInfo(databaseInfo={})", databaseInfo);
		CouchCompany company = new CouchCompany();
		// The id is built from the database name, so creating a second company with the same name
		// collides in CouchDB.
		company.setId(createCompanyId(databaseInfo));
		company.setCreated(new Date());

		company.setDbHost(databaseInfo.getDbHost());
		company.setNazev(databaseInfo.getNazev());
		company.setAutostart(databaseInfo.getAutostart());
		company.setShow(databaseInfo.getShow());
		// The license group must be set; a null group throws NullPointerException before anything
		// is written.
		company.setSkupina(databaseInfo.getLicenseGroup().stringValue());
		company.setStav(databaseInfo.getStav());
		company.setWatchingChanges(databaseInfo.isWatchingChanges());

		db.create(company);
		// The caller's object receives the recordId derived from the creation time just set, the
		// same value later used to tell this company from a later one with the same name.
		databaseInfo.setRecordId(convertCompany(company).getRecordId());
	}

	// Změna údajů o firmě
	@Override
	protected DatabaseInfo updateDatabaseInfoImpl(DatabaseInfoUpdate update) {
		LOG.debug("updateDatabaseInfo(dbNazev={})", update.dbNazev);

		CouchCompany company;
		try {
			company = getCouchCompany(update.dbNazev);
		} catch (DocumentNotFoundException e) {
			throw new CompanyNotFoundException(update.dbNazev);
		}
		// The update is given the current stored state before any field changes, so its check can
		// reject the change before the write.
		update.check(convertCompany(company));

		// Saved first so the group comparison after the write can tell whether access entries need
		// adjusting.
		String originalSkupina = company.getSkupina();

		// Only fields set in the update are changed; null means keep the stored value.
		if (update.setNazev != null) {
			company.setNazev(update.setNazev);
		}
		if (update.setShow != null) {
			company.setShow(update.setShow);
		}
		if (update.setLicenseGroup != null) {
			company.setSkupina(update.setLicenseGroup.stringValue());
		}
		if (update.setStav != null) {
			company.setStav(update.setStav.name());
		}

		db.update(company);

		DatabaseInfo updated = convertCompany(company);

		// Access adjustment runs only when the group actually changed and only after the company
		// document has been saved.
		if (!Objects.equals(originalSkupina, company.getSkupina())) {
			updateAccessForNewCompanyGroup(updated);
		}

		return updated;
	}

	@Override
	public void deleteDatabaseInfo(String dbNazev) {
		// Converts the stored company first so that the deletion below can check the recordId and
		// deletion state.
		DatabaseInfo company = findDatabaseInfo(dbNazev);
		if (company != null) {
			deleteDatabaseInfo(company);
		}
	}

	@Override
	public void deleteDatabaseInfo(DatabaseInfo expected) {
		// Runs inside retryUpdateConflict so a concurrent change to the company leads to a fresh
		// read and another attempt, up to five.
		retryUpdateConflict(() -> {
			CouchCompany company = getCompanyForDeletion(expected);
			if (company != null) {
				// If another caller started or cancelled the deletion since the caller read the
				// company, the deletion stops with IllegalStateException instead of deleting.
				if (company.isDeleting() != expected.isDeleting()) {
					throw new IllegalStateException("Company deletion state has changed");
				}
				db.delete(company);
			}
			return null;
		});
	}

	@Override
	public DatabaseInfo beginCompanyDeletion(DatabaseInfo expected, boolean includingMaintenance) {
		// Moving the company to DELETING is retried on revision conflicts; a missing company
		// yields null and no refresh.
		DatabaseInfo updated = retryUpdateConflict(() -> {
			CouchCompany company = getCompanyForDeletion(expected);
			if (company == null) {
				return null;
			}

			// A company in MAINTENANCE is only moved to DELETING when includingMaintenance is set;
			// otherwise CompanyStateException reports the current state.
			if (DatabaseInfo.DB_STAV.MAINTENANCE.name().equals(company.getStav()) && !includingMaintenance) {
				throw new CompanyStateException(expected.getDbNazev(), DatabaseInfo.DB_STAV.valueOf(company.getStav()));
			}

			// Watching changes is turned off in the same write, so the company's change watching
			// stops together with the state change.
			company.setStav(DatabaseInfo.DB_STAV.DELETING.name());
			company.setWatchingChanges(false);
			db.update(company);

			return convertCompany(company);
		});

		// The company manager is refreshed once, after the retry loop has succeeded, not on each
		// attempt.
		if (updated != null) {
			CompanyManager.instance().refreshDatabaseInfo(updated, getInstanceId());
		}

		return updated;
	}

	private CouchCompany getCompanyForDeletion(DatabaseInfo expected) {
		try {
			CouchCompany company = getCouchCompany(expected.getDbNazev());
			// A different recordId means the company with this name was deleted and created again,
			// so the caller's version is treated as not found; for example expected "1000" against
			// stored "2000".
			if (!Objects.equals(expected.getRecordId(), convertCompany(company).getRecordId())) {
				throw new CompanyNotFoundException(expected.getDbNazev());
			}
			return company;
		} catch (DocumentNotFoundException e) {
			return null;
		}
	}

	static <T> T retryUpdateConflict(Supplier<T> action) {
		// Each attempt calls the supplier again, so it re-reads documents and writes with their
		// current revision.
		for (int attempt = 1; ; attempt++) {
			try {
				return action.get();
			} catch (UpdateConflictException e) {
				// Only revision conflicts are retried; after the fifth conflict, or on any other
				// exception, the exception reaches the caller.
				if (attempt >= MAX_UPDATE_CONFLICT_ATTEMPTS) {
					throw e;
				}
			}
		}
	}

	// Počet uživatelů
	@Override
	public Long findUserInfoCountInternal(OpaqueId idCsSkupina, boolean onlyAdmins) {
		LOG.debug("findUserInfoCountInternal(idCsSkupina={}, onlyAdmins={})", idCsSkupina, onlyAdmins);

		// Without a group the count covers the whole instance; onlyAdmins is handed to the view as
		// its manage-all argument.
		if (idCsSkupina == null) {
			return userViews.countByInstanceAndManageAll(instance, onlyAdmins);
		}
		return userViews.countByInstanceAndGroupAndManageAll(instance, idCsSkupina.stringValue(), onlyAdmins);
	}

	private UserAuth getAuth(CouchUser user) {
		// Bundles the converted user with the stored password hash, the OTP data and the refresh
		// token built from the same document.
		OTPInfo otp = new OTPInfo();
		otp.prefix = user.getOtpPrefix();
		otp.secret = user.getOtpSecret();
		return new UserAuth(convertUser(user), user.getHeslo(), otp, getRefreshToken(user.getJmeno(), user));
	}

	// Informace o uživateli
	private UserInfo convertUser(CouchUser couchUser) {
		UserInfo user = new UserInfo();
		// A constant id, because user documents have no numeric key; the user name identifies the
		// user.
		user.setId(1);
		user.setUuid(couchUser.getUuid());
		user.setUsername(couchUser.getJmeno());
		user.setLicenseGroup(new OpaqueId(couchUser.getSkupina()));
		user.setCreateCompany(couchUser.isCreate_company());
		user.setManageAll(couchUser.isManage_all());
		user.setCreateUser(couchUser.isCreate_user());
		user.setChangePassword(couchUser.isChange_password());
		user.setDeleteCompany(couchUser.isDelete_company());
		user.setGrantPermission(couchUser.isGrant_permission());
		user.setLicenseMgmt(couchUser.isLicense_mgmt());
		user.setBlocked(couchUser.isBlocked());
		user.setBlockedText(couchUser.getBlocked_text());
		user.setCreateDt(couchUser.getCreated());
		user.setSsoIdentifier(couchUser.getSsoIdentifier());
		user.setDbUsername(couchUser.getDbUsername());
		user.setDefaultRole(couchUser.getDefaultRole());
		user.setOverrideRole(couchUser.isOverrideRole());
		user.setGivenName(couchUser.getGivenName());
		user.setFamilyName(couchUser.getFamilyName());
		user.setEmail(couchUser.getEmail());
		user.setMobile(couchUser.getMobile());
		user.setSystemUser(couchUser.isSystemUser());
		// Two-phase auth counts as enabled whenever an OTP secret is stored, and resetTokenFilled
		// likewise reflects a stored token, so neither secret nor token leaves this method.
		user.setTwoPhaseAuthEnabled(couchUser.getOtpSecret() != null);
		user.setResetTokenFilled(couchUser.getResetToken() != null);
		// safeValueOf converts the stored user type string, which may be missing or unknown.
		user.setUserType(NamedUserType.safeValueOf(couchUser.getUserType()));
		user.setLastLoginDate(couchUser.getLastLoginDate());
		user.setLastApiDate(couchUser.getLastApiDate());
		user.setApiAccessEnabled(couchUser.isApiAccessEnabled());
		return user;
	}

	private List<UserInfo> convertUsers(List<CouchUser> users) {
		// A null list from a view stays null instead of becoming an empty list.
		if (users == null) {
			return null;
		}
		List<UserInfo> result = new ArrayList<>(users.size());
		for (CouchUser u : users) {
			result.add(convertUser(u));
		}
		return result;
	}

	@Override
	public UserInfo findUser(UserInfo currentUser, String userId) {
		// A user who manages all may see any user of their own group, or any user at all when they
		// have access to all groups.
		if (currentUser.isManageAll()) {
			UserInfo foundUser = findUser(userId);

			if (foundUser != null
					&& (hasAccessToAllGroups(currentUser) || Objects.equals(foundUser.getLicenseGroup().stringValue(), currentUser.getLicenseGroup().stringValue()))) {
				return foundUser;
			} else {
				return null;
			}
		} else {
			// Other users see themselves and only those users who share at least one company with
			// them.
			if (currentUser.getUsername().equals(userId)) {
				return findUser(currentUser.getUsername());
			} else {
				return listUsersFromMyCompanies(currentUser.getUsername(), false, false).stream()
						.filter(u -> u.getUsername().equals(userId))
						.findFirst()
						.orElse(null);
			}
		}
	}

	@Override
	public UserInfo findUser(String username) {
		return findUser(username, false);
	}

	@Override
	public UserInfo findUser(String userId, boolean deleted) {
		LOG.debug("findUser(userId={}, deleted={})", userId, deleted);
		try {
			CouchUser user = getCouchUser(userId);
			// Soft-deleted users are hidden unless deleted is true.
			return deleted || !user.isDeleted() ? convertUser(user) : null;
		} catch (DocumentNotFoundException e) {
			return null;
		}
	}

	@Override
	public UserAuth findUserAuth(String userId) {
		LOG.debug("findUserAuth(userId={})", userId);
		try {
			CouchUser user = getCouchUser(userId);
			// The document id uses the normalized login name, so the stored name is compared with
			// the requested one ignoring case before the auth data is returned; deleted users give
			// null.
			if (user.isDeleted() || !userId.equalsIgnoreCase(user.getJmeno())) {
				return null;
			} else {
				return getAuth(user);
			}
		} catch (DocumentNotFoundException e) {
			return null;
		}
	}

	@Override
	public UserInfo findUserBySsoIdentifier(String ssoIdentifier) {
		LOG.debug("findUserBySsoIdentifier(ssoIdentifier={})", ssoIdentifier);
		try {
			// Query failures are logged and reported as not found.
			CouchUser couchUser = userViews.findByInstanceAndSsoIdentifier(instance, ssoIdentifier);
			return couchUser != null ? convertUser(couchUser) : null;
		} catch (DbAccessException e) {
			LOG.error("Problem while finding user by SSO identifier", e);
			return null;
		}
	}

	@Override
	public List<UserInfo> findAdminUsers(String companyId) {
		LOG.debug("findAdminUsers(companyId={})", companyId);
		// Returns users that have admin access to the given company, converted one by one.
		return convertUsers(userViews.findWithAdminAccessByInstanceAndCompany(instance, companyId));
	}

	@Override
	public UserInfo findUserOldSchema(String userId) {
		throw new AssertionError();
	}

	// Seznam uživatelů ke správě
	private List<UserInfo> listUsersFromMyCompanies(String userId, Boolean deleted, Boolean system) {
		LOG.debug("listUsersFromMyCompanies(userId={}, deleted={}, system={})", userId, deleted, system);
		// Null deleted or system arguments are passed through to the view unchanged.
		return convertUsers(userViews.findByInstanceAndUserInSameCompany(instance, userId, deleted, system));
	}

	@Override
	public List<UserInfo> listUsers(TalreTroPrincipal currentUser) {
		LOG.debug("listUsers(currentUser={})", currentUser);

		List<UserInfo> users;
		// Users who manage all start from every active non-system user; the others start from
		// users of their shared companies.
		if (currentUser.getUserInfo().isManageAll()) {
			users = doFindUserInfosInternal(false, false);
		} else {
			users = listUsersFromMyCompanies(currentUser.getName(), false, false);
			// A regular user always sees their own entry, even when they share no company with
			// anyone.
			if (!currentUser.isServerAuth() && currentUser.getUserInfo() != null
					&& users.stream().noneMatch(u -> u.getUsername().equals(currentUser.getUserInfo().getUsername()))) {
				users.add(findUser(currentUser.getUserInfo().getUsername()));
			}
		}

		// A user outside the default group only sees users of their own group; a default-group
		// user or a user without group sees the whole list.
		if (currentUser.getUserInfo() != null && currentUser.getUserInfo().getLicenseGroup() != null) {
			if (isUserInDefaultGroup(currentUser.getUserInfo())) {
				return users;
			} else {
				return users.stream()
						.filter(user -> currentUser.getUserInfo().getLicenseGroup().equals(user.getLicenseGroup()))
						.collect(Collectors.toList());
			}
		}

		return users;
	}

	// Seznam zrušených uživatelů ke správě
	@Override
	public List<UserInfo> listDeletedUsers(TalreTroPrincipal currentUser) {
		LOG.debug("listDeletedUsers(currentUser={})", currentUser);
		// Users who manage all list deleted users of the whole instance; the others list only
		// those from shared companies.
		if (currentUser.getUserInfo().isManageAll()) {
			return doFindUserInfosInternal(true, null);
		} else {
			return listUsersFromMyCompanies(currentUser.getName(), true, null);
		}
	}

	// Seznam systémových uživatelů ke správě
	@Override
	public List<UserInfo> listSystemUsers(TalreTroPrincipal currentUser) {
		LOG.debug("listSystemUsers(currentUser={})", currentUser);

		if (currentUser.getUserInfo().isManageAll()) {
			// Same split by the manage-all flag as listDeletedUsers, here asking for system users.
			return doFindUserInfosInternal(null, true);
		} else {
			return listUsersFromMyCompanies(currentUser.getName(), null, true);
		}
	}

	private List<UserInfo> doFindUserInfosInternal(Boolean deleted, Boolean system) {
		// The deleted and system arguments go to the view as given, so callers decide which users
		// are included.
		return convertUsers(userViews.findByInstance(instance, deleted, system));
	}

	/**
	 * Seznam uživatelů
	 */
	@Override
	public List<UserInfo> findUserInfosInternal() {
		return doFindUserInfosInternal(false, false);
	}

	@Override
	public List<UserInfo> findUserInfosFromMyCompanies(Authenticator authenticator) {
		// The authenticator's user is the reference for choosing users who share a company.
		return listUsersFromMyCompanies(authenticator.getUser(), false, false);
	}

	// Načtení hesla uživatele
	@Override
	public String fetchInternalPassword(String username) {
		LOG.debug("fetchInternalPassword(username={})", username);
		try {
			CouchUser user = getCouchUser(username);

			String jmeno = user.getJmeno();
			// The stored name must match the requested name ignoring case, as in findUserAuth;
			// otherwise null is returned.
			if (!username.equalsIgnoreCase(jmeno)) {
				return null;
			}
			return user.getHeslo();
		} catch (DocumentNotFoundException e) {
			return null;
		}
	}

	@Override
	public boolean isDatabasePasswordSupported() {
		return true;
	}

	@Override
	public String fetchDatabasePassword(String username) {
		LOG.debug("fetchDatabasePassword(username={})", username);
		try {
			CouchUser user = getCouchUser(username);
			// Returns the stored database password only after the same name check; missing users
			// give null.
			return username.equalsIgnoreCase(user.getJmeno()) ? user.getDbPassword() : null;
		} catch (DocumentNotFoundException e) {
			return null;
		}
	}

	@Override
	public OTPInfo fetchOTPInfo(String username) {
		LOG.debug("fetchOTP(username={})", username);
		try {
			CouchUser user = getCouchUser(username);

			String jmeno = user.getJmeno();
			// Same name check as fetchInternalPassword before the OTP prefix and secret are copied
			// out.
			if (!username.equalsIgnoreCase(jmeno)) {
				return null;
			}

			OTPInfo otp = new OTPInfo();
			otp.prefix = user.getOtpPrefix();
			otp.secret = user.getOtpSecret();
			return otp;
		} catch (DocumentNotFoundException e) {
			return null;
		}
	}

	@Override
	public void changeUserPassword(UserInfo userInfo, String encryptedPassword) {
		CouchUser user;
		try {
			// A missing user is ignored silently, so changing the password of an unknown user does
			// nothing.
			user = getCouchUser(userInfo);
		} catch (DocumentNotFoundException e) {
			return;
		}
		// The reset token and its expiry are cleared in the same write as the new hash, so the
		// token is gone once a new password is set.
		user.setHeslo(encryptedPassword);
		user.setResetToken(null);
		user.setResetTokenValidTo(null);

		db.update(user);
	}

	@Override
	public void changeDatabasePassword(UserInfo userInfo, String plainPassword) {
		CouchUser user;
		try {
			user = getCouchUser(userInfo);
		} catch (DocumentNotFoundException e) {
			return;
		}
		user.setDbPassword(plainPassword);

		db.update(user);
	}

	@Override
	public void changeOTP(UserInfo userInfo, OTPInfo otp) {
		CouchUser user;
		try {
			user = getCouchUser(userInfo);
		} catch (DocumentNotFoundException e) {
			return;
		}
		// The OTP prefix and secret are replaced together in one write.
		user.setOtpSecret(otp.secret);
		user.setOtpPrefix(otp.prefix);

		db.update(user);
	}

	@Override
	public void clearResetToken(String userId) {
		// Clearing is setResetToken with both the token and its expiry set to null.
		setResetToken(userId, null, null);
	}

	@Override
	public void setResetToken(String userId, String resetToken, Date validTo) {
		// A revision conflict leads to one more attempt that re-reads the user; a second conflict
		// reaches the caller.
		try {
			setResetTokenInternal(userId, resetToken, validTo);
		} catch (UpdateConflictException e) {
			// při konfliktu zkusíme ještě jednou s aktuálním dokumentem
			setResetTokenInternal(userId, resetToken, validTo);
		}
	}

	private void setResetTokenInternal(String userId, String resetToken, Date validTo) {
		CouchUser user;
		try {
			user = getCouchUser(userId);
		} catch (DocumentNotFoundException e) {
			// A missing user is ignored, so setting a token for an unknown user does nothing.
			return;
		}
		user.setResetToken(resetToken);
		user.setResetTokenValidTo(validTo);

		db.update(user);
	}

	/*
		Returns a new refresh token, or null when the current one is still valid
		and not older than 12 (see RefreshToken.isValidAndNotOlderThan).
	 */
	@Override
	public RefreshToken generateNewRefreshToken(String username) {
		CouchUser user;
		try {
			user = getCouchUser(username);
		} catch (DocumentNotFoundException e) {
			// An unknown user becomes IllegalArgumentException here, unlike most lookups here,
			// which return null or do nothing.
			throw new IllegalArgumentException("User not found");
		}

		// Keeps the user's existing uuid when set, otherwise a new one is generated for the token.
		String userUuid = StringUtils.isNotBlank(user.getUuid()) ? user.getUuid() : getNewUserUuid();

		RefreshToken currentToken = getRefreshToken(username, user);
		if (currentToken.isValidAndNotOlderThan(12)) {
			return null;
		}

		RefreshToken refreshToken = RefreshToken.newToken(username, userUuid);

		// Only the hashed token and its expiry are stored; the uuid is copied from the token so
		// the user and token stay linked.
		user.setRefreshToken(refreshToken.getHashedToken());
		user.setRefreshTokenValidTo(refreshToken.getExpiryDate());
		user.setUuid(refreshToken.getUuid());

		db.update(user);

		return refreshToken;
	}

	/*
		Clear refresh token.
	 */
	@Override
	public void clearRefreshToken(String username) {
		CouchUser user;
		try {
			user = getCouchUser(username);
		} catch (DocumentNotFoundException ignored) {
			return;
		}

		// Writes only when something is set, so clearing an already empty token causes no write
		// and no new revision.
		if (user.getRefreshToken() != null || user.getRefreshTokenValidTo() != null) {
			user.setRefreshToken(null);
			user.setRefreshTokenValidTo(null);
			db.update(user);
		}
	}

	// Uložení nového uživatele nebo uložení změn existujícího uživatele
	@Override
	public void createOrUpdateUserInternal(UserInfo userInfo) {
		String originalGroupId = null;

		CouchUser user;
		try {
			// An existing user is undeleted by this save, so saving a soft-deleted user brings it
			// back.
			user = getCouchUser(userInfo).setDeleted(false);
			originalGroupId = user.getSkupina();
		} catch (DocumentNotFoundException e) {
			// A new user document gets its id from the user name in userInfo and the current time
			// as its creation date.
			user = new CouchUser();
			user.setId(createUserId(userInfo));
			user.setCreated(new Date());

			userLoginManager.setupDbUsernameIfEmpty(userInfo);
			userInfo.setUsername(user.getJmeno());
		}

		user.setSkupina(userInfo.getLicenseGroup().stringValue());
		user.setCreate_company(userInfo.isCreateCompany());
		user.setManage_all(userInfo.isManageAll());
		user.setCreate_user(userInfo.isCreateUser());
		user.setChange_password(userInfo.isChangePassword());
		user.setDelete_company(userInfo.isDeleteCompany());
		user.setGrant_permission(userInfo.isGrantPermission());
		user.setLicense_mgmt(userInfo.isLicenseMgmt());
		user.setBlocked(userInfo.isBlocked());
		user.setBlocked_text(userInfo.getBlockedText());
		user.setSsoIdentifier(userInfo.getSsoIdentifier());
		user.setDbUsername(userInfo.getDbUsername());
		user.setDefaultRole(userInfo.getDefaultRole());
		user.setOverrideRole(userInfo.isOverrideRole());
		user.setGivenName(userInfo.getGivenName());
		user.setFamilyName(userInfo.getFamilyName());
		user.setEmail(userInfo.getEmail());
		user.setMobile(userInfo.getMobile());
		user.setSystemUser(userInfo.isSystemUser());
		// A missing user type is stored as AUTOMATIC.
		user.setUserType(WSUtils.defaultIfNull(userInfo.getUserType(), NamedUserType.AUTOMATIC).name());
		user.setApiAccessEnabled(userInfo.isApiAccessEnabled());

		// A new document is created; an existing one is updated with the revision loaded above.
		if (user.isNew()) {
			db.create(user);
		} else {
			db.update(user);

			// Access entries are adjusted only for existing users whose group changed; new users
			// never trigger it.
			if (originalGroupId != null && !originalGroupId.equals(user.getSkupina())) {
				updateAccessForNewGroup(userInfo);
			}
		}
	}

	@Override
	public void deleteUserInternal(UserInfo userInfo) {
		// With no company given, findAccessCount counts this user's access entries over all
		// companies, so any remaining access blocks the deletion.
		Long accessCount = findAccessCount(userInfo, null);
		if (accessCount > 0) {
			throw new LocalizedBusinessException("uzivatelNelzeSmazatMaPristupy", "Nelze smazat uživatele '%p': stále má přiřazené přístupy.",
					userInfo.getUsername());
		}

		try {
			CouchUser user = getCouchUser(userInfo);
			// The document is removed for good, unlike markUserDeleted, which only sets the
			// deleted flag.
			db.delete(user);
		} catch (DocumentNotFoundException e) {
			// nothing to delete
		}
	}

	/**
	 * Označí uživatele jako smazaného.
	 * @param username jméno uživatele
	 * @return true pokud byl uživatel označen, false pokud byl již smazán nebo neexistuje
	 */
	@Override
	public boolean markUserDeleted(String username) {
		try {
			// The deleted flag is set and written, and the document stays in the database.
			CouchUser user = getCouchUser(username);

			if (user.isDeleted()) {
				return false;
			}

			db.update(user.setDeleted(true));
			return true;
		} catch (DocumentNotFoundException e) {
			return false;
		}
	}

	@Override
	public void alterDbRolePassword(UserInfo userInfo, String plainPassword, String companyId) {
		// Runs in a one-time transaction on the company's connection source, so the role password
		// changes in that company's database, not in CouchDB.
		TxManager.onetime(serverConnManager.getConnectionSource(companyId)).doInTransaction(jdbc ->
				new WSDatabaseUtil(jdbc.connection).alterRolePassword(userInfo.getUsername(), plainPassword));
	}

	private CouchUser getCouchUser(UserInfo userInfo) {
		return getCouchUser(userInfo.getUsername());
	}

	private CouchUser getCouchUser(String username) {
		return db.get(CouchUser.class, createUserId(username));
	}

	private String createUserId(UserInfo userInfo) {
		return createUserId(userInfo.getUsername());
	}

	/**
	 * The user name is normalized first, so user names that normalize equal map to the same
	 * document.
	 */
	private String createUserId(String username) {
		return idPrefix + "user#" + userLoginManager.normalizeLoginName(username);
	}

	private GroupInfo convertGroup(CouchGroup couchGroup) {
		GroupInfo group = new GroupInfo();
		group.setId(new OpaqueId(couchGroup.getAppId()));
		group.setNazev(couchGroup.getNazev());
		// Marks whether this group is the current default group.
		group.setDefault(isDefaultGroup(couchGroup));

		return group;
	}

	private boolean isDefaultGroup(CouchGroup couchGroup) {
		// Compares the group's id with getDefaultGroup, so each call needs the default group to be
		// resolvable.
		return couchGroup != null && couchGroup.getAppId().equals(getDefaultGroup().stringValue());
	}

	private boolean isDefaultGroup(String groupId) {
		return getDefaultGroup().stringValue().equals(groupId);
	}

	// Načtení skupiny uživatelů
	@Override
	public GroupInfo findGroup(OpaqueId groupId, UserInfo userInfo) {
		LOG.debug("findGroup(groupId={}, userInfo={})", groupId, userInfo);

		CouchGroup group;
		try {
			group = getCouchGroup(groupId);
		} catch (DocumentNotFoundException e) {
			return null;
		}
		OpaqueId userGroupId = userInfo.getLicenseGroup();

		// Users without access to all groups only see their own group; other groups give null, as
		// if missing.
		if (!hasAccessToAllGroups(userInfo) && !Objects.equals(group.getAppId(), userGroupId.stringValue())) {
			return null;
		}

		return convertGroup(group);
	}

	// Seznam skupin uživatelů
	@Override
	public List<GroupInfo> listGroups(TalreTroPrincipal currentUser) {
		LOG.debug("listGroups(currentUser={})", currentUser);

		// A user limited to one group gets only that group; when its document is missing,
		// DocumentNotFoundException reaches the caller.
		if (!hasAccessToAllGroups(currentUser.getUserInfo())) {
			CouchGroup usersGroup = getCouchGroup(currentUser.getUserInfo().getLicenseGroup());
			return Collections.singletonList(convertGroup(usersGroup));
		}

		List<GroupInfo> result = new ArrayList<>();
		List<CouchGroup> groups = groupViews.findByInstance(instance);
		for (CouchGroup group : groups) {
			result.add(convertGroup(group));
		}

		return result;
	}

	@Override
	public Optional<GroupInfo> findGroupByName(String groupName) {
		List<CouchGroup> groups = groupViews.findByInstance(instance);
		// Group names are compared ignoring case and the first match in view order is returned.
		return groups.stream()
				.filter(g -> WSStringUtils.equalsIgnoreCase(g.getNazev(), groupName))
				.map(this::convertGroup)
				.findFirst();
	}

	// Uložení nové skupiny uživatelů nebo uložení změn existující skupiny
	@Override
	public void createOrUpdateGroup(GroupInfo groupInfo, TalreTroPrincipal currentUser) {
		LOG.debug("createOrUpdateGroup(groupInfo={}, currentUser={})", groupInfo, currentUser);

		// Users without license management rights are ignored silently, with no exception and no
		// write.
		if (!currentUser.getUserInfo().isLicenseMgmt()) {
			return;
		}

		// A group with an id is renamed; a group without one is created and the new id is written
		// back into groupInfo.
		boolean persistent = groupInfo.getId() != null;
		if (persistent) {
			CouchGroup group = getCouchGroup(groupInfo);
			group.setNazev(groupInfo.getNazev());
			db.update(group);
		} else {
			OpaqueId newId = createGroupInternal(groupInfo);
			groupInfo.setId(newId);
		}
	}

	/**
	 * Pouze uložení nové skupiny uživatelů.
	 */
	private OpaqueId createGroupInternal(GroupInfo groupInfo) {
		LOG.debug("createGroupInternal(groupInfo={})", groupInfo);
		// The new group id is a fresh uuid fetched from CouchDB.
		OpaqueId newId = new OpaqueId(genUuid());

		CouchGroup group = new CouchGroup();
		group.setId(createGroupId(newId));
		group.setNazev(groupInfo.getNazev());
		db.create(group);

		return newId;
	}

	// Smazání skupiny uživatelů
	@Override
	public void deleteGroup(OpaqueId groupId, TalreTroPrincipal currentUser) {
		LOG.debug("deleteGroup(groupId={}, currentUser={})", groupId, currentUser);

		CouchGroup group;
		try {
			// A missing group returns before the permission check, so deleting an unknown group is
			// a no-op for every user.
			group = getCouchGroup(groupId);
		} catch (DocumentNotFoundException ignored) {
			return;
		}

		if (!currentUser.getUserInfo().isLicenseMgmt()) {
			return;
		}

		// The default group can never be deleted, whatever else holds.
		if (isDefaultGroup(groupId)) {
			throw new LocalizedBusinessException("skupinaNelzeSmazatVychoziSkupinu",
					"Nelze smazat skupinu '%p': jedná se o výchozí skupinu.", group.getNazev());
		}

		// The user count includes non-admin users, so any user in the group blocks the deletion,
		// for example 3 users give the message with 3.
		long userCount = findUserInfoCountInternal(groupId, false);
		if (userCount > 0) {
			throw new LocalizedBusinessException("cannotDeleteGroupWithUsers", "Nelze smazat skupinu '%p': je používána %p uživateli.",
					group.getNazev(), userCount);
		}

		// Companies of the group also block deletion; only an empty, non-default group is removed.
		long companyCount = findDatabaseInfoCountInternal(null, groupId);
		if (companyCount > 0) {
			throw new LocalizedBusinessException("cannotDeleteGroupWithCompanies",
					"Nelze smazat skupinu '%p': je používána %p firmami.", group.getNazev(), companyCount);
		}

		try {
			db.delete(group);
		} catch (DocumentNotFoundException e) {
			// nothing to delete
		}
	}

	private CouchGroup getCouchGroup(GroupInfo groupInfo) {
		return getCouchGroup(groupInfo.getId());
	}

	private CouchGroup getCouchGroup(OpaqueId groupId) {
		return db.get(CouchGroup.class, createGroupId(groupId));
	}

	private String createGroupId(OpaqueId groupId) {
		return idPrefix + "group#" + groupId.stringValue();
	}

	// Počet uživatelů kteří mají přístupy k danému klientovi
	@Override
	public Long findAccessCount(UserInfo userInfo, DatabaseInfo databaseInfo) {
		LOG.debug("findAccessCount(userInfo={}, databaseInfo={})", userInfo, databaseInfo);

		// Without a company this counts the user's access entries over all companies of the
		// instance.
		if (databaseInfo == null) {
			return companyViews.countAccessesByInstanceAndUser(instance, userInfo.getUsername());
		}

		try {
			CouchCompany company = getCouchCompany(databaseInfo);
			// With a company the answer is 0 or 1 from its access map; a missing company counts as
			// 0.
			CouchCompanyAccess access = company.getHasAccess().get(userInfo.getUsername());
			return access == null ? 0L : 1L;
		} catch (DocumentNotFoundException e) {
			return 0L;
		}
	}

	// Informace o přístupu uživatele na firmu
	@Override
	public AccessInfo findAccessInfo(UserInfo userInfo, DatabaseInfo databaseInfo) {
		CouchCompany company = null;
		try {
			company = getCouchCompany(databaseInfo);
		} catch (DocumentNotFoundException e) {
			return null;
		}
		// Access is read from the company document's map by user name; no entry gives null.
		CouchCompanyAccess access = company.getHasAccess().get(userInfo.getUsername());
		if (access == null) {
			return null;
		}

		AccessInfo result = new AccessInfo();
		result.setUzivatel(userInfo.getUsername());
		result.setDbNazev(databaseInfo.getDbNazev());
		result.setAdmin(access.isAdmin());

		ConnectionType connType = access.getConnectionType();
		// A stored access without a connection type is reported as read-write.
		if (connType == null) {
			connType = ConnectionType.RW;
		}
		result.setConnectionType(connType);

		return result;
	}

	// Seznam přístupů k firmě
	@Override
	public List<AccessInfo> listAccessInfo(DatabaseInfo databaseInfo) {
		LOG.debug("listAccessInfo(databaseInfo={})", databaseInfo);

		// Lists every access entry of the company, with the connection type copied as stored; a
		// missing company throws DocumentNotFoundException.
		Map<String, CouchCompanyAccess> accessMap = getCouchCompany(databaseInfo).getHasAccess();
		List<AccessInfo> accessList = new ArrayList<>(accessMap.size());

		for (Map.Entry<String, CouchCompanyAccess> accessEntry : accessMap.entrySet()) {
			AccessInfo ai = new AccessInfo();
			CouchCompanyAccess companyAccess = accessEntry.getValue();
			ai.setUzivatel(accessEntry.getKey());
			ai.setDbNazev(databaseInfo.getDbNazev());
			ai.setAdmin(companyAccess.isAdmin());
			ai.setConnectionType(companyAccess.getConnectionType());
			accessList.add(ai);
		}

		return accessList;
	}

	// Uložení nového přístupu uživatele na firmu nebo uložení změn existujícího přístupu
	@Override
	public void createOrUpdateAccessInfoInternal(AccessInfo accessInfo) {
		LOG.debug("createOrUpdateAccessInfoInternal(accessInfo={})", accessInfo);

		// The license group rule is checked before the company is loaded for writing, so a
		// rejected grant writes nothing.
		validateLicenseGroupAccess(accessInfo);

		CouchCompany company = getCouchCompany(accessInfo.getDbNazev());

		// Access lives inside the company document, so adding or changing an access is a write of
		// the whole company and competes with other company updates for its revision.
		CouchCompanyAccess access = company.getHasAccess().get(accessInfo.getUzivatel());
		if (access == null) {
			access = new CouchCompanyAccess();
			access.setCreated(new Date());
			company.getHasAccess().put(accessInfo.getUzivatel(), access);
		}

		access.setAdmin(accessInfo.isAdmin());
		access.setConnectionType(accessInfo.getConnectionType());

		// A revision conflict here is not retried and reaches the caller.
		db.update(company);
	}

	private void validateLicenseGroupAccess(AccessInfo accessInfo) {
		CouchUser user = getCouchUser(accessInfo.getUzivatel());
		CouchCompany company = getCouchCompany(accessInfo.getDbNazev());

		String userGroupId = user.getSkupina();
		String companyGroupId = company.getSkupina();

		// A user in the default group may get access to any company; other users only to companies
		// of their own group, for example user in G1 and company in G2 is rejected.
		boolean isUserInDefaultGroup = isDefaultGroup(userGroupId);
		boolean isUserAndCompanyInSameGroup = Objects.equals(userGroupId, companyGroupId);

		if (!isUserInDefaultGroup && !isUserAndCompanyInSameGroup) {
			throw new LocalizedBusinessException("cannotGrantAccess", "Nelze udělit přístup: uživatel a společnost musí být ve stejné licenční skupině, nebo uživatel musí být ve výchozí licenční skupině.");
		}
	}

	// Smazání přístupů k firmě
	@Override
	public void deleteAccessInternal(UserInfo userInfo, String dbNazev) {
		LOG.debug("deleteAccessInternal(userInfo={}, dbNazev={})", userInfo, dbNazev);

		CouchCompany company = getCouchCompany(dbNazev);
		// A null user clears every access entry of the company in one write.
		if (userInfo != null) {
			company.getHasAccess().remove(userInfo.getUsername());
		} else {
			company.getHasAccess().clear();
		}
		db.update(company);
	}

	private CouchCompany getCouchCompany(DatabaseInfo databaseInfo) {
		return getCouchCompany(databaseInfo.getDbNazev());
	}

	private CouchCompany getCouchCompany(String dbName) {
		return db.get(CouchCompany.class, createCompanyId(dbName));
	}

	private String createCompanyId(DatabaseInfo dbInfo) {
		return createCompanyId(dbInfo.getDbNazev());
	}

	private String createCompanyId(String dbNazev) {
		return idPrefix + "company#" + dbNazev;
	}

	/*
		Úklid dlouho vytvořených prefirem
	 */
	@Override
	public void deleteLongLasting(final CompanyDatabase companyDatabase) {
		LOG.debug("deleteLongLasting(companyDatabase={})", companyDatabase);
		try {
			// The cutoff is two days before now; pre-created companies whose last change is older
			// than that are treated as stale.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, -2);
			List<CouchPrecreate> longLasting = precreateViews.findStalePrecreatesByInstanceAndLastModify(instance, cal.getTime());
			for (CouchPrecreate precreate : longLasting) {
				// Each stale pre-created company is cleaned up in its own transaction on the
				// "postgres" connection source, by database name.
				TxManager.onetime(serverConnManager.getConnectionSource("postgres")).doInTransaction(jdbc ->
						companyDatabase.deleteAllAboutCompany(jdbc.connection, precreate.getDbNazev()));
			}
		} catch (Exception e) {
			// Any failure ends the loop and is only logged, so the rest are left for a later run.
			LOG.error("Error deleting long lasting pre-companies", e);
		}

	}

	@Override
	public OpaqueId findAndSetRenaming(String kodLeg, boolean precreateEnabled) {
		LOG.debug("findAndSetRenaming(kodLeg={}, precreateEnabled={})", kodLeg, precreateEnabled);
		// With precreation enabled, only candidates at the current company schema version are
		// taken.
		CouchPrecreate candidate = precreateEnabled
				? precreateViews.getOneEstablishedForRenaming(instance, kodLeg, CompanySchemaVersionInfo.DB_FIRMA_VERSION)
				: precreateViews.getOneEstablishedForRenaming(instance, kodLeg);
		// A candidate is claimed by writing the RENAMING state; a revision conflict means another
		// writer changed it first, so a new candidate is fetched until none is left.
		while (candidate != null) {
			candidate.setStav(PrecreateHelper.PrefirmaState.RENAMING.name());
			candidate.setLastModify(new Date());
			try {
				db.update(candidate);
				return new OpaqueId(candidate.getAppId());
			} catch (UpdateConflictException e) {
				candidate = precreateEnabled
					? precreateViews.getOneEstablishedForRenaming(instance, kodLeg, CompanySchemaVersionInfo.DB_FIRMA_VERSION)
					: precreateViews.getOneEstablishedForRenaming(instance, kodLeg);
			}
		}
		return null;
	}

	@Override
	public OpaqueId findOldAndSetUpdating() {
		// Claims an established pre-created company for updating with the same conflict loop as
		// findAndSetRenaming, using the current schema version.
		CouchPrecreate old = precreateViews.getOneEstablishedForUpdating(instance, CompanySchemaVersionInfo.DB_FIRMA_VERSION);
		while (old != null) {
			old.setStav(PrecreateHelper.PrefirmaState.UPDATING.name());
			old.setLastModify(new Date());
			try {
				db.update(old);
				return new OpaqueId(old.getAppId());
			} catch (UpdateConflictException e) {
				old = precreateViews.getOneEstablishedForUpdating(instance, CompanySchemaVersionInfo.DB_FIRMA_VERSION);
			}
		}
		return null;
	}

	@Override
	public int countPrecreatedOrCreating(String kodLeg) {
		LOG.debug("countPrecreatedOrCreating(kodLeg={})", kodLeg);
		// Counts pre-created companies of this instance that are precreated or being created for
		// the given legislation code.
		return precreateViews.countPrecreatedOrCreatingByInstanceAndLegislativa(instance, kodLeg);
	}

	@Override
	public OpaqueId getNextIdCsPrefirma() {
		// The next pre-created company id is a fresh uuid fetched from CouchDB.
		return new OpaqueId(genUuid());
	}

	@Override
	// Informace o nové firmě
	public void createPrefirma(OpaqueId newIdCsPrefirma, CreateCompanyInfo ccInfo, String kodLeg) {
		LOG.debug("createPrefirma(newIdCsPrefirma={}, ccInfo={}, kodLeg={})", newIdCsPrefirma, ccInfo, kodLeg);
		// The new record starts in ESTABLISHING with the current schema version, and lastModify is
		// the time deleteLongLasting compares against its cutoff.
		CouchPrecreate precreate = new CouchPrecreate();
		precreate.setId(createPrecreateId(newIdCsPrefirma));
		precreate.setLegislativa(kodLeg);
		precreate.setDbNazev(ccInfo.getDbNazev());
		precreate.setDbVersion(CompanySchemaVersionInfo.DB_FIRMA_VERSION);
		precreate.setStav(PrecreateHelper.PrefirmaState.ESTABLISHING.name());
		precreate.setLastModify(new Date());
		db.create(precreate);
	}

	// Název firmy pro přidělené id prefirmy
	@Override
	public String findPrefirmaDbName(OpaqueId idCsPrefirma) {
		LOG.debug("findPrefirmaDbName(idCsPrefirma={})", idCsPrefirma);
		try {
			// A missing record gives null instead of an exception.
			CouchPrecreate precreate = getCouchPrecreate(idCsPrefirma);
			return precreate.getDbNazev();
		} catch (DocumentNotFoundException e) {
			return null;
		}
	}

	@Override
	// Označení prefirmy za hotovou
	public void markPrefirmaAsCreated(OpaqueId idCsPrefirma) {
		LOG.debug("markPrefirmaAsCreated(idCsPrefirma={})", idCsPrefirma);
		try {
			// Finishing sets ESTABLISHED, refreshes the schema version and lastModify; a missing
			// record is ignored.
			CouchPrecreate precreate = getCouchPrecreate(idCsPrefirma);
			precreate.setStav(PrecreateHelper.PrefirmaState.ESTABLISHED.name());
			precreate.setDbVersion(CompanySchemaVersionInfo.DB_FIRMA_VERSION);
			precreate.setLastModify(new Date());
			db.update(precreate);
		} catch (DocumentNotFoundException e) {
		}
	}

	// Smazání přidělené prefirmy
	@Override
	public void deletePrefirma(OpaqueId idCsPrefirma) {
		LOG.debug("deletePrefirma(idCsPrefirma={})", idCsPrefirma);
		try {
			// A missing record is ignored, so repeated deletes are harmless.
			CouchPrecreate precreate = getCouchPrecreate(idCsPrefirma);
			db.delete(precreate);
		} catch (DocumentNotFoundException e) {
		}
	}

	private CouchPrecreate getCouchPrecreate(OpaqueId idCsPrefirma) {
		return db.get(CouchPrecreate.class, createPrecreateId(idCsPrefirma));
	}

	private String createPrecreateId(OpaqueId idCsPrefirma) {
		return idPrefix + "precreate#" + idCsPrefirma.stringValue();
	}

	@Override
	public String getVersion() {
		// Queries the CouchDB root endpoint, whose JSON response carries the server version, and
		// prefixes it with "CouchDB ".
		RestTemplate http = new RestTemplate(db.getConnection());
		return http.get("/", new StdResponseHandler<String>() {
			@Override
			public String success(HttpResponse response) throws Exception {
				ObjectMapper mapper = new ObjectMapper();
				JsonNode node = mapper.readTree(response.getContent());
				return "CouchDB " + node.get("version").textValue();
			}
		});
	}

	@Override
	public String getPgsqlVersion() {
		// Asks PostgreSQL for its version string through a one-time transaction on the "postgres"
		// connection source.
		return TxManager.onetime(serverConnManager.getConnectionSource("postgres"))
				.getInTransaction(jdbc -> jdbc.queryForString("select version()"));
	}

	@Override
	public boolean isDatabaseSchemaOld() {
		return false;
	}

	@Override
	public void updateCentralServerDatabase(DatabaseInfo databaseInfo) {
	}

	@Override
	@PostConstruct
	public void createAndUpdateCentralDatabase() {
		LOG.info("Creating / updating central server database...");

		// The globals document marks that defaults exist, so the default group is created only on
		// the first start of an instance.
		if (!haveDefaultDocuments()) {
			createDefaultDocuments();
		}
	}

	@Override
	public boolean isWarrantyExpired(boolean updateFromWeb) throws VerificatorException {
		// Double-checked locking: the volatile flag is read once without the lock, and again under
		// it so only one thread recomputes.
		if (refreshWarrantyInfo) {
			refreshWarrantyLock.lock();
			try {
				if (refreshWarrantyInfo) {
					warrantyExpired = !LicenseWarranty.test(updateFromWeb, isDatabaseSchemaOld(), getDefaultGroup());
					// The warranty test uses the default group, which may resolve or create one;
					// the flag is cleared only after the test returns.
					refreshWarrantyInfo = false;
				}
			} finally {
				refreshWarrantyLock.unlock();
			}
		}

		return warrantyExpired;
	}

	@Override
	public void refreshWarrantyInfo() {
		// Only sets the flag; the next isWarrantyExpired call runs the test again.
		refreshWarrantyInfo = true;
	}

	private boolean haveDefaultDocuments() {
		return db.contains(getGroupGlobalsId());
	}

	/**
	 * Creates a group named "default" and the globals document pointing at it, group first, so the
	 * globals never refer to a missing group.
	 */
	private void createDefaultDocuments() {
		String defaultGroupId = genUuid(); // UUID získané z CouchDB
		CouchGroup group = new CouchGroup();
		group.setId(idPrefix + "group#" + defaultGroupId);
		group.setNazev("default");
		db.create(group);

		CouchGroupGlobals groupGlobals = new CouchGroupGlobals();
		groupGlobals.setId(getGroupGlobalsId());
		groupGlobals.setDefaultGroupId(defaultGroupId);
		db.create(groupGlobals);
	}

	private String genUuid() {
		RestTemplate http = new RestTemplate(db.getConnection());
		// CouchDB's _uuids endpoint returns a JSON object with a "uuids" array; the first element
		// is used as the new id.
		return http.get("/_uuids", new StdResponseHandler<String>() {
			@Override
			public String success(HttpResponse response) throws Exception {
				ObjectMapper mapper = new ObjectMapper();
				JsonNode node = mapper.readTree(response.getContent());
				return node.get("uuids").get(0).textValue();
			}
		});
	}

	@Override
	public boolean isWatchingChanges(String companyId) {
		// A missing company throws DocumentNotFoundException here, unlike setWatchingChanges,
		// which ignores it.
		return getCouchCompany(companyId).isWatchingChanges();
	}

	@Override
	public void setWatchingChanges(String companyId, boolean enabled) {
		try {
			CouchCompany company = getCouchCompany(companyId);

			// Watching cannot be switched on for a company in deletion; it is reported as not
			// found.
			if (enabled && company.isDeleting()) {
				throw new CompanyNotFoundException(companyId);
			}

			// Writes only when the flag changes, which avoids new revisions and conflicts for
			// repeated calls.
			if (company.isWatchingChanges() != enabled) {
				company.setWatchingChanges(enabled);
				db.update(company);
			}
		} catch (DocumentNotFoundException e) {
			// company does not exist
		}
	}

	@Override
	public boolean isSchemaUpToDate() {
		return true;
	}

	@Override
	public int getNamedUsersCount(NamedUserType userType, OpaqueId licenseGroup, String excludedUser) {
		// Counts users of the given type, skipping those outside licenseGroup when one is given
		// and the excluded user name.
		List<CouchUser> users = userViews.findByInstanceAndUserType(instance, userType);
		int count = 0;
		for (CouchUser couchUser : users) {
			if ((licenseGroup != null && !licenseGroup.stringValue().equals(couchUser.getSkupina()))
					|| excludedUser != null && excludedUser.equals(couchUser.getJmeno())) {
				continue;
			}
			count++;
		}
		return count;
	}

	@Override
	public int switchNormalUsersToAutomatic(OpaqueId licenseGroup, String excludedUser) {
		return switchUsers(NamedUserType.NORMAL, NamedUserType.AUTOMATIC, licenseGroup, excludedUser);
	}

	@Override
	public int switchApiUserToInactive(OpaqueId licenseGroup, String excludedUser) {
		return switchUsers(NamedUserType.REST_API, NamedUserType.REST_API_INACTIVE, licenseGroup, excludedUser);
	}

	/**
	 * Switches every user of fromType to toType, optionally limited to one group and sparing one
	 * user, and returns how many were written.
	 */
	public int switchUsers(NamedUserType fromType, final NamedUserType toType, OpaqueId licenseGroup, String excludedUser) {
		Updater<CouchUser> switchToAutomaticUserUpdater = new Updater<CouchUser>() {
			@Override
			public CouchUser update(CouchUser user) {
				user.setUserType(toType.name());
				return user;
			}
		};
		// With neither a group nor an excluded user there is no filter, so every user of fromType
		// is switched.
		Filter<CouchUser> filter = (excludedUser == null && licenseGroup == null ? null : user -> {
			if (licenseGroup != null && !licenseGroup.stringValue().equals(user.getSkupina())) {
				return false;
			}
			if (excludedUser != null && user.getJmeno().equals(excludedUser)) {
				return false;
			}
			return true;
		});
		List<CouchUser> normalUsers = userViews.findByInstanceAndUserType(instance, fromType);
		return bulkUpdate(CouchUser.class, normalUsers, switchToAutomaticUserUpdater, filter);
	}

	@Override
	public int getNamedAdminsCount(NamedUserType userType, OpaqueId licenseGroup) {
		String groupId = licenseGroup != null ? licenseGroup.stringValue() : null;
		// A null group is passed on as null to the view.
		return userViews.countByInstanceGroupAndManageAllAndLicenseMgmt(instance, groupId, userType);
	}

	@Override
	public Map<OpaqueId, Integer> getNamedUsersCountByGroup(NamedUserType namedUserType) {
		Map<OpaqueId, Integer> result = userViews.countByInstanceAndTypeForGroup(instance, namedUserType);
		// Groups with no users of this type are added with 0, so every group appears; for groups A
		// with 2 users and B with none the result is A=2, B=0.
		groupViews.findByInstance(instance).forEach(group -> result.putIfAbsent(convertGroup(group).getId(), 0));
		return result;
	}

	@Override
	public void testDirectConnection() throws DatabaseConnectException, InsuficientDbRoleException {

	}

	@Override
	public RefreshToken fetchRefreshToken(String username) {
		// Unlike the other user lookups, a missing user is not caught here and throws
		// DocumentNotFoundException.
		CouchUser couchUser = getCouchUser(username);
		return getRefreshToken(username, couchUser);
	}

	private static RefreshToken getRefreshToken(String username, CouchUser user) {
		// Only the stored hash and expiry are available from the document, so the token is built
		// from those and the user's uuid.
		return new RefreshToken(username, user.getUuid(), null, user.getRefreshToken(), user.getRefreshTokenValidTo());
	}

	@Override
	public void updateLastLoginDate(String username) {
		// At most two tries: a conflict re-reads the user and tries again, and a second conflict
		// is only logged.
		for (int attempt = 0; attempt < MAX_BULK_UPDATE_ATTEMPTS; attempt++) {
			try {
				CouchUser user = getCouchUser(username);
				Date stored = user.getLastLoginDate();
				Date currentTime = getCurrentTime();
				// Written at most once per calendar day; a stored login at 08:00 and a new one at
				// 15:00 the same day cause no write.
				if (stored == null || !DateUtils.isSameDay(stored, currentTime)) {
					user.setLastLoginDate(currentTime);
					db.update(user);
				}
				return;
			} catch (UpdateConflictException e) {
				if (attempt == MAX_BULK_UPDATE_ATTEMPTS - 1) {
					LOG.warn("lastLoginDate conflict for user {}", username);
				}
			}
		}
	}

	@Override
	public void updateLastApiDate(String username) {
		// Same once-per-day rule and conflict handling as updateLastLoginDate, applied to the API
		// access date.
		for (int attempt = 0; attempt < MAX_BULK_UPDATE_ATTEMPTS; attempt++) {
			try {
				CouchUser user = getCouchUser(username);
				Date stored = user.getLastApiDate();
				Date currentTime = getCurrentTime();
				if (stored == null || !DateUtils.isSameDay(stored, currentTime)) {
					user.setLastApiDate(currentTime);
					db.update(user);
				}
				return;
			} catch (UpdateConflictException e) {
				if (attempt == MAX_BULK_UPDATE_ATTEMPTS - 1) {
					LOG.warn("lastApiDate conflict for user {}", username);
				}
			}
		}
	}

	@Override
	public String getRecentlyActiveAdmin(OpaqueId groupId) {
		// Only NORMAL users are candidates, and the result is the chosen user's name or null.
		List<CouchUser> normalUsers = userViews.findByInstanceAndUserType(instance, NamedUserType.NORMAL);
		return getRecentlyLoggedInAdministrator(groupId, normalUsers)
				.map(CouchUser::getJmeno)
				.orElse(null);
	}

	/**
	 * A candidate must be in the given group and have all seven admin flags; the latest login
	 * wins, and a user with no login date is only chosen when no candidate has one. groupId must
	 * not be null.
	 */
	static Optional<CouchUser> getRecentlyLoggedInAdministrator(OpaqueId groupId, List<CouchUser> users) {
		return users.stream()
				.filter(u -> Objects.equals(u.getSkupina(), groupId.stringValue()))
				.filter(CouchUser::isLicense_mgmt)
				.filter(CouchUser::isManage_all)
				.filter(CouchUser::isCreate_company)
				.filter(CouchUser::isDelete_company)
				.filter(CouchUser::isCreate_user)
				.filter(CouchUser::isChange_password)
				.filter(CouchUser::isGrant_permission)
				.max(Comparator.comparing(CouchUser::getLastLoginDate, Comparator.nullsFirst(Comparator.naturalOrder())));
	}

	/**
	 * Current time from the shared calendar utility, used for the per-day comparisons above.
	 */
	private static Date getCurrentTime() {
		return WSCalendarUtil.getActualCalendar().getTime();
	}

	/**
	 * Changes a document in place before a bulk write; bulkUpdate ignores the returned value.
	 */
	private interface Updater<T extends CouchDbDocument> {
		T update(T doc);
	}

	/**
	 * Decides once, before any write, whether bulkUpdate includes a document.
	 */
	private interface Filter<T extends CouchDbDocument> {
		boolean accept(T doc);
	}

}
