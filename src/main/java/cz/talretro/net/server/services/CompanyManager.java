/*
 * Keeps one company context per instance-and-company key, each holding the user contexts built for
 * it, and creates, checks, lists and disposes them. Company contexts come from a factory class
 * that is loaded by name and instantiated in the constructor. The first time a key is seen, the
 * company's database is updated before the context is built. getUserContext resolves the company
 * context, then reuses or rebuilds the user's context under a per-company lock. A daemon timer
 * disposes user contexts idle over four hours, and lookups, disposal, listings and the timer all
 * share the contexts map.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.BundleAccessor;
import cz.talretro.api.CompanyContext;
import cz.talretro.api.CompanyContextFactory;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.api.UserContext;
import cz.talretro.api.changes.ChangesHelper;
import cz.talretro.api.changes.HooksHelper;
import cz.talretro.launcher.tool.LauncherRunner;
import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.CompanySession;
import cz.talretro.net.connector.PreferredAuthenticator;
import cz.talretro.net.server.DatabaseManager;
import cz.talretro.net.server.HttpCurrentRequest;
import cz.talretro.net.server.ServerBundleAccessorImpl;
import cz.talretro.net.server.TalreTroServer;
import cz.talretro.net.server.action.ActionTool;
import cz.talretro.net.server.cloud.CurrentNodeIdentifier;
import cz.talretro.net.server.cloud.InstanceRegistry;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.CompanyDatabase;
import cz.talretro.net.server.http.error.CompanyNotFoundException;
import cz.talretro.net.server.http.error.CompanyStateException;
import cz.talretro.net.server.http.error.UserNotFoundException;
import cz.talretro.net.server.login.UserLoginManager;
import cz.talretro.net.server.rmi.TalreTroConnectorImpl;
import cz.talretro.net.server.services.data.CompanyStatistics;
import cz.talretro.net.server.services.data.UserProjectInfo;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSNotAuthorizedException;
import cz.talretro.service.exception.OldAppServerException;
import cz.talretro.sql.SqlRuntimeException;
import cz.talretro.sql.SqlSchemaUpdateException;
import cz.talretro.sql.v.CompanySchemaVersionInfo;
import cz.talretro.util.DirectoryDetection;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSStringUtils;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.license.License;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;

import org.codehaus.classworlds.ClassRealm;
import org.codehaus.classworlds.ClassWorld;
import org.codehaus.classworlds.ClassWorldException;
import org.codehaus.classworlds.NoSuchRealmException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompanyManager {

	private static final Logger LOG = LoggerFactory.getLogger(CompanyManager.class);

    /**
     * Fully qualified name of the CompanyContextFactory implementation. The constructor probes it
     * only to choose a log line, then loads and instantiates it through
     * getClassInCompanyClassLoader.
     */
    private static final String TALRETRO_COMPANY_FACTORY = "cz.talretro.server.TalreTroCompanyFactory";

    /**
     * Used as both the initial delay and the period of the cleaner timer; the constructor converts
     * it to milliseconds, so 5 minutes becomes 300000 ms.
     */
    private static final int USER_CONTEXT_CLEANER_PERIOD = 5; // in minutes

	/**
	 * Static cache keyed by the locale's language code alone, so locales that differ only in
	 * country share one accessor, and every manager instance shares it too.
	 */
	private static final Map<String, BundleAccessor> BUNDLE_ACCESSORS = new ConcurrentHashMap<>();

	/**
	 * Fetches the manager registered as a main component in FlexiContainer rather than creating
	 * one; the cast assumes that component is a CompanyManager.
	 */
	public static CompanyManager instance() {
		return (CompanyManager) cz.talretro.util.FlexiContainer.getMainComponent(CompanyManager.class);
	}

	/**
	 * Throws when the company is not found; deleting companies fail the state check.
	 */
	public DatabaseInfo checkAccess(TalreTroPrincipal user, String companyId, boolean showCompany) {
		return checkAccess(user, companyId, true, showCompany);
	}

	public DatabaseInfo checkAccess(TalreTroPrincipal user, String companyId, boolean throwException, boolean showCompany) {
		return checkAccess(user, companyId, throwException, showCompany, false);
	}

	/**
	 * Same as the throwing checkAccess, except that a company in the deleting state passes the
	 * state check.
	 */
	public DatabaseInfo checkDeletionAccess(TalreTroPrincipal user, String companyId, boolean showCompany) {
		return checkAccess(user, companyId, true, showCompany, true);
	}

	/**
	 * Users who can manage all companies are looked up without the access restriction, because the
	 * third argument is the negation of isManageAll. A missing company returns null only when
	 * throwException is false. A found company that is not established throws
	 * CompanyStateException, unless allowDeleting is set and it is deleting. For example, an
	 * unestablished, deleting company with allowDeleting true is returned.
	 */
	private DatabaseInfo checkAccess(TalreTroPrincipal user, String companyId, boolean throwException, boolean showCompany, boolean allowDeleting) {
		LOG.debug("checkAccess(user={}, companyId={}, throwException={}, showCompany={})", user, companyId, throwException, showCompany);
		UserInfo userInfo = user.getUserInfo();
		if (userInfo == null) {
			throw new UserNotFoundException();
		}

		DatabaseInfo di = databaseManager.getDatabaseInfo(user, companyId, !userInfo.isManageAll(), showCompany);
		if (di == null && throwException) {
			throw new CompanyNotFoundException(companyId);
		}
		if (di != null && !di.isEstablished() && !(allowDeleting && di.isDeleting())) {
			throw new CompanyStateException(di.getDbNazev(), di.getStavEnum());
		}
		return di;
	}

	private final LauncherRunner runner;

	private final ServerConfiguration serverConfiguration;

	private final CompanyContextFactory factory;

	private final UserLoginManager userLoginManager;

	private final DatabaseManager databaseManager;

	private final CentralServerDatabase csDatabase;

	/**
	 * Serializes creation of company contexts so that two threads missing the same key build only
	 * one; plain reads of contexts do not take it.
	 */
	private final Object createCompanyContextLock = new Object();

	/**
	 * Keyed by companyKey: the instance id, a dollar sign, then the trimmed, lower-cased company
	 * id.
	 */
	private final ConcurrentMap<String, CompanyContextInfo> contexts = new ConcurrentHashMap<>();

	/**
	 * Keys whose database update has already run. Nothing here removes entries, so a company that
	 * is disposed and then loaded again is not updated a second time.
	 */
	private final Set<String> updatedCompanies = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());

	private Timer timer;

	/**
	 * Leaves every collaborator null and starts no timer, so stop does nothing and any method that
	 * delegates to the factory throws NullPointerException.
	 */
	CompanyManager() {
		runner = null;
		serverConfiguration = null;
		userLoginManager = null;
		databaseManager = null;
		factory = null;
		csDatabase = null;
	}

	/**
	 * Passes a null ClassWorld on to the LauncherRunner.
	 */
	public CompanyManager(ServerConfiguration serverConfiguration,
			UserLoginManager userLoginManager, DatabaseManager databaseManager, CentralServerDatabase centralServerDatabase) throws ClassWorldException, IOException {
		this(serverConfiguration, null, userLoginManager, databaseManager, centralServerDatabase);
	}

	public CompanyManager(ServerConfiguration serverConfiguration, ClassWorld talretroServer, UserLoginManager userLoginManager, DatabaseManager databaseManager,
			final CentralServerDatabase centralServerDatabase)
			throws ClassWorldException, IOException {
		LOG.debug("CompanyManager(serverConfiguration={}, talretroServer={}, userLoginManager={}, databaseManager={}, centralServerDatabase={})",
				serverConfiguration, talretroServer, userLoginManager, databaseManager, centralServerDatabase);
		this.serverConfiguration = serverConfiguration;
		this.userLoginManager = userLoginManager;
		this.databaseManager = databaseManager;
		this.csDatabase = centralServerDatabase;

		// A ClassNotFoundException here only changes which source is logged. The class is loaded
		// again below, where a missing class throws IllegalStateException.
		try {
            Class.forName(TALRETRO_COMPANY_FACTORY);
            LOG.info("Using server impl. classes from classpath (devel mode)");
        } catch (ClassNotFoundException e) {
            LOG.info("Using server impl. classes from install lib dir: {}", DirectoryDetection.getInstallLibDir());
        }

		// Runner identified as server-impl; it excludes no class name, leaves class realms
		// unprepared and reports the server version as its info.
		runner = new LauncherRunner(talretroServer) {
			@Override
			public String getId() {
				return "server-impl";
			}

			@Override
			public boolean isExcluded(String name) {
				return false;
			}

			@Override
			public String getInfo() {
				return " version " + TalreTroServer.getVersion();
			}

			@Override
			public void prepareClassRealm(ClassRealm cr) throws NoSuchRealmException {
			}
		};

		// Uses the no-argument constructor; access and instantiation failures are wrapped in
		// RuntimeException, which aborts construction of the manager.
		try {
			Class<?> clazz = getClassInCompanyClassLoader(TALRETRO_COMPANY_FACTORY);
			factory = (CompanyContextFactory) clazz.newInstance();
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		}

		// dispose opened session periodically
		long cleanPeriod = TimeUnit.MINUTES.toMillis(USER_CONTEXT_CLEANER_PERIOD);
		// Daemon thread, so it does not keep the JVM alive; stop cancels it.
		timer = new Timer(getClass().getSimpleName() + ".Cleaner", true);
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// The threshold is 4 * 60 * 60 = 14400 seconds before now. Each user context last
				// used earlier is disposed while its company's createUserContextLock is held, so
				// disposal cannot interleave with getUserContext rebuilding that user. Company
				// contexts stay cached.
				final Date disposeThreshold = Date.from(Instant.now().minusSeconds(4 * 60 * 60));
				for (CompanyContextInfo info : contexts.values()) {
					synchronized (info.createUserContextLock) {
						for (UserContext uc : info.getUserContexts()) {
							if (uc.getLastUsed().before(disposeThreshold)) {
								uc.dispose();
								LOG.info("UserContext for {} in company {} disposed.",
										uc.getUser().getUsername(),
										info.getCompanyContext().getKey());
							}
						}
					}
				}
			}
		}, cleanPeriod, cleanPeriod);
	}

	/**
	 * The null check covers the no-argument constructor, which never creates a timer.
	 */
	@PreDestroy
    public void stop() {
	    if(timer != null)
	        timer.cancel();
    }

	/**
	 * Loads the class with Class.forName from this class's loader. The cast to Class<T> is
	 * unchecked, and a missing class becomes IllegalStateException.
	 */
	@SuppressWarnings("unchecked")
	public <T> Class<T> getClassInCompanyClassLoader(String className) {
		LOG.debug("getClassInCompanyClassLoader(className={})", className);
		try {
			return (Class<T>) Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Could not find class " + className, e);
		}
	}

	public Object getStatistics() {
		return factory.getStatistics();
	}

	/**
	 * Refreshes only a company context that is already cached; if none exists for that instance
	 * and database name, nothing is created.
	 */
	public void refreshDatabaseInfo(DatabaseInfo databaseInfo, String instanceId) {
		CompanyContextInfo companyContextInfo = this.contexts.get(companyKey(instanceId, databaseInfo.getDbNazev()));
		if(companyContextInfo != null) {
			companyContextInfo.getCompanyContext().refreshDatabaseInfo(databaseInfo);
		}
	}

	/**
	 * Pairs a cached company context with a usage counter and the lock that serializes creating,
	 * replacing and disposing its user contexts.
	 */
	private static final class CompanyContextInfo {

		private final CompanyContext companyContext;

		/**
		 * Incremented by getCompanyContext and decremented by putBack.
		 */
		private final AtomicInteger counter = new AtomicInteger();

		private final Object createUserContextLock = new Object();

		public CompanyContext getCompanyContext() {
			return companyContext;
		}

		public AtomicInteger getCounter() {
			return counter;
		}

		public CompanyContextInfo(CompanyContext companyContext) {
			this.companyContext = companyContext;
		}

		public Collection<UserContext> getUserContexts() {
			return companyContext.getUserContexts();
		}

		public UserContext getUserContext(String userId) {
			return companyContext.getUserContext(userId);
		}
	}

	/**
	 * Predicate getProjectsInfo uses to select company and user contexts.
	 */
	private interface Filter<T> {
		boolean accept(T value);
	}

	/**
	 * Resolves the context under the central server's own instance id.
	 */
	public CompanyContext getCompanyContext(String companyId, DatabaseInfo di) {
		return getCompanyContext(csDatabase.getInstanceId(), companyId, di);
	}

	/**
	 * Each call increments the company's counter, which putBack decrements.
	 */
	private CompanyContext getCompanyContext(String instanceId, String companyId, DatabaseInfo di) {
		LOG.debug("getCompanyContext(instanceId={}, companyId={}, di={})", instanceId, companyId, di);
		// value can't be null
		CompanyContextInfo contextInfo = getCompanyContextInfo(instanceId, companyId, di);
		contextInfo.getCounter().getAndIncrement();

		return contextInfo.getCompanyContext();
	}

	/**
	 * Double-checked creation: the lock-free read serves hits, and on a miss the map is read again
	 * under createCompanyContextLock so only one thread builds the context. A null di is fetched
	 * from the central database, and if it is still null CompanyNotFoundException is thrown. If
	 * createCompanyContext throws, nothing is cached and the next call tries again.
	 */
	private CompanyContextInfo getCompanyContextInfo(String instanceId, String companyId, DatabaseInfo di) {
		LOG.debug("getCompanyContextInfo(instanceId={}, companyId={}, di={})", instanceId, companyId, di);
		String companyKey = companyKey(instanceId, companyId);
		CompanyContextInfo contextInfo = contexts.get(companyKey);
		if (contextInfo == null) {
			synchronized (createCompanyContextLock) {
				contextInfo = contexts.get(companyKey);
				if (contextInfo == null) {
					if(di == null) {
						di = csDatabase.findDatabaseInfo(companyId);
					}
					if (di == null) {
						throw new CompanyNotFoundException(companyId);
					}
					CompanyContext context = createCompanyContext(instanceId, companyId, di);
					contextInfo = new CompanyContextInfo(context);
					contexts.put(companyKey, contextInfo);
				}
			}
		}
		return contextInfo;
	}

	/**
	 * A null instance id falls back to the central server's. Trimming and lower-casing make " ABC
	 * " and "abc" the same company, so instance "i1" with " ABC " gives "i1$abc"; a null companyId
	 * throws NullPointerException.
	 */
	private String companyKey(String instanceId, String companyId) {
		return createCompanyKey(instanceId != null ? instanceId : csDatabase.getInstanceId(),
				companyId.trim().toLowerCase());
	}

	/**
	 * Joins the ids as given, with no trimming or case change.
	 */
	public static String createCompanyKey(String instanceId, String companyId) {
		return instanceId + '$' + companyId;
	}

	/**
	 * Builds one UserProjectInfo, tagged with this node's name and the project helper, for each
	 * loaded user context that passes both the company filter and the user filter.
	 */
	public Collection<UserProjectInfo> getProjectsInfo(final String instanceId, final TalreTroPrincipal principal) throws WSBusinessException {
		LOG.debug("getProjectsInfo(instanceId={}, principal={})", instanceId, principal);
		String node = ((CurrentNodeIdentifier) cz.talretro.util.FlexiContainer.getMainComponent(CurrentNodeIdentifier.class)).getName();
		Collection<UserProjectInfo> result = new ArrayList<UserProjectInfo>();

		Filter<CompanyContext> companyFilter;
		// Instance admins see companies in every instance of the registry tree under instanceId.
		// Without a registry they see only the central server's own instance. Everyone else sees
		// only companies whose instance id equals instanceId.
		if(principal.isInstanceAdmin()) {
			InstanceRegistry instanceRegistry = (InstanceRegistry) cz.talretro.util.FlexiContainer.getMainComponentIfExists(InstanceRegistry.class);
			final Set<String> managedInstances = instanceRegistry != null
					? instanceRegistry.getTree(instanceId)
					: Collections.singleton(csDatabase.getInstanceId());

			companyFilter = new Filter<CompanyContext>() {
				@Override
				public boolean accept(CompanyContext company) {
					return managedInstances.contains(company.getInstanceId());
				}
			};
		}
		else {
			companyFilter = new Filter<CompanyContext>() {

				@Override
				public boolean accept(CompanyContext company) {
					return company.getInstanceId().equals(instanceId);
				}
			};
		}
		Filter<UserContext> userFilter;
		// Unless the principal is an instance admin or can manage all companies, only their own
		// user contexts pass, plus every user context in companies returned for them by
		// findDatabaseInfos.
		if (!principal.isInstanceAdmin() && !principal.getUserInfo().isManageAll()) {
			final Set<String> managedCompanies = new HashSet<>();
			for(DatabaseInfo info : csDatabase.findDatabaseInfos(true, true, null, principal.getUserInfo())) {
				managedCompanies.add(info.getDbNazev());
			}
			userFilter = new Filter<UserContext>() {

				@Override
				public boolean accept(UserContext context) {
					return context.getUser().getUsername().equals(principal.getName())
							|| managedCompanies.contains(context.getCompanyContext().getCompanyId());
				}
			};
		}
		else {
			userFilter = new Filter<UserContext>() {

				@Override
				public boolean accept(UserContext context) {
					return true;
				}
			};
		}
		// filter by user rights
		for (CompanyContextInfo info : contexts.values()) {
			CompanyContext cc = info.getCompanyContext();
			if(companyFilter.accept(cc)) {
				for (UserContext uc : cc.getUserContexts()) {
					if (userFilter.accept(uc)) {
						result.add(new UserProjectInfo(node, cc, uc, cc.getProjectHelper(uc)));
					}
				}
			}
		}
		return result;
	}

	/**
	 * The entry is removed from the map before disposal, so a concurrent lookup builds a fresh
	 * context instead of getting one being torn down. User contexts are disposed first, then the
	 * company context.
	 */
	public void disposeCompanyContext(String instanceId, String companyId) {
		LOG.debug("disposeCompanyContext(instanceId={}, companyId={})", instanceId, companyId);
		CompanyContextInfo context = contexts.remove(companyKey(instanceId, companyId));
		if (context != null) {
			for (UserContext userContext : context.getUserContexts()) {
				userContext.dispose();
			}
			context.getCompanyContext().dispose();
		}
	}

	/**
	 * Does nothing when the company is not loaded; the company context itself stays cached either
	 * way.
	 */
	public void disposeUserContext(String instanceId, String companyId, String userId) {
		LOG.debug("disposeUserContext(instanceId={}, companyId={}, userId={})", instanceId, companyId, userId);
		CompanyContextInfo context = contexts.get(companyKey(instanceId, companyId));
		if (context != null) {
			disposeUserContext(context, userId);
		}
	}

	/**
	 * Compares instance ids exactly, so a null instanceId matches no company.
	 */
	public void disposeUserContexts(String instanceId, String userId) {
		LOG.debug("disposeUserContexts(instanceId={}, userId={})", instanceId, userId);
		for (CompanyContextInfo context : contexts.values()) {
			if (context.getCompanyContext().getInstanceId().equals(instanceId)) {
				disposeUserContext(context, userId);
			}
		}
	}

	private void disposeUserContext(CompanyContextInfo context, String userId) {
		LOG.debug("disposeUserContext(context={}, userId={})", context, userId);
		UserContext userContext = context.getUserContext(userId);
		if (userContext != null) {
			LOG.info("User context for '{}' disposed from company '{}'.", userContext.getUser().getUsername(), userContext.getCompanyContext().getKey());
			userContext.dispose();
		}
	}

	/**
	 * Collects each context's own getKey into a new set.
	 */
	public Set<String> getLoadedCompanyContexts() {
		LOG.trace("getLoadedCompanyContexts()");
		Set<String> names = new HashSet<String>();
		for (CompanyContextInfo ci : contexts.values()) {
			if (ci != null) {
				names.add(ci.getCompanyContext().getKey());
			}
		}
		return names;
	}

	/**
	 * Companies with no user contexts still appear, mapped to an empty set.
	 */
	public Map<String, Set<String>> getLoadedUserContextsByCompany() {
		LOG.trace("getLoadedUserContextsByCompany()");
		Map<String, Set<String>> result = new HashMap<String, Set<String>>();
		for (CompanyContextInfo ci : contexts.values()) {
			String companyKey = ci.getCompanyContext().getKey();
			Set<String> names = result.get(companyKey);
			if (names == null) {
				names = new HashSet<String>();
				result.put(companyKey, names);
			}
			for (UserContext uc : ci.getUserContexts()) {
				names.add(uc.getUser().getUsername());
			}
		}
		return result;
	}

	/**
	 * Finds the entry by the context's getKey; if it is no longer cached, nothing is decremented.
	 */
	public void putBack(CompanyContext context) {
		LOG.debug("putBack(context={})", context);
		CompanyContextInfo contextInfo = contexts.get(context.getKey());
		if (contextInfo != null) {
			contextInfo.getCounter().decrementAndGet();
		}
	}

	public UserContext getUserContext(CompanyContext context, UserInfo user, String langCode) {
		return getUserContext(context, user, langCode, false);
	}

	/**
	 * The company context is looked up again by instance and company id, so a disposed company is
	 * recreated. A cached user context is replaced when the request asks for reload-project, the
	 * language differs, or it has no project. Building a new one records the user entering the
	 * company, checks the schema version, acquires a session and logs in.
	 */
	public UserContext getUserContext(final CompanyContext context, UserInfo user, String langCode,
			boolean restoringCompany) {
		LOG.debug("getUserContext(context={}, user={}, langCode={}, restoringCompany={})", context, user, langCode, restoringCompany);
		if (context == null) {
			throw new IllegalArgumentException("CompanyContext can't be null");
		}
		if (langCode == null || langCode.isEmpty()) {
			throw new IllegalArgumentException("LangCode can't be null");
		}

        License license;
        try {
            // The license is loaded before any lock is taken; a verification failure becomes
            // IllegalStateException.
            license = CsLicenseHelper.loadUserLicense(user);
            LOG.debug("License loaded: {}", license);
        } catch (VerificatorException ex) {
            throw new IllegalStateException("Couldn't load license", ex);
        }

	    CompanyContextInfo contextInfo = getCompanyContextInfo(context.getInstanceId(), context.getCompanyId(), null);
		LOG.debug("contextInfo loaded: {}", contextInfo);

		UserContext userContext;
		// make it synchronized for access to the UserContexts Map
		synchronized (contextInfo.createUserContextLock) {
			// Cached user contexts are keyed by username.
			userContext = contextInfo.getUserContext(user.getUsername());


			// reload-project can force a rebuild only inside an HTTP request; outside one, the
			// request is null.
			HttpServletRequest request = HttpCurrentRequest.getCurrentRequest();
			if(userContext != null && request != null && ActionTool.getBoolean(request, "reload-project")) {
				userContext.dispose();
				userContext = null;
			}

			// For example, a context cached for "cs" and then requested for "en" is disposed and
			// rebuilt.
			if (userContext != null && !userContext.getLangCode().equals(langCode)) {
				userContext.dispose();
				userContext = null;
			}
			
			if (userContext != null && !userContext.hasProject()) {
				userContext.dispose();
				userContext = null;
			}

			if (userContext == null) {
				// user is entering company
				userLoginManager.userEnteringCompany(user, context.getCompanyId());

                // The connection is opened only to read the schema version, and try-with-resources
                // closes it. If this server cannot run the update, OldAppServerException stops
                // login before any session is acquired.
                try (Connection connection = databaseManager.getServerConnManager().getJDBCConnection(context.getCompanyId())) {
                    CompanySchemaVersionInfo resolver = CompanySchemaVersionInfo.getInstance(connection);
                    if (!resolver.canRunUpdate()) {
                        throw new OldAppServerException(context.getCompanyId(), resolver.getCurrentVersion(), resolver.getNewestVersion());
                    }
                } catch (SQLException e) {
                    throw new SqlRuntimeException(e);
                }

                // PreferredAuthenticator wins. Otherwise the authenticator comes from the current
                // request's principal and may be null, in which case null is passed to
                // acquireSession.
                Authenticator authenticator = PreferredAuthenticator.get();
                if (authenticator == null) {
                    authenticator = createAuthenticatorFromRequest();
                }
				CompanySession companySession = null;
				try {
					// Any failure is wrapped with its message in IllegalStateException.
					companySession = TalreTroConnectorImpl.getInstance().acquireSession(context.getCompanyId(),
							authenticator, Calendar.getInstance());
				} catch (Exception e) {
					throw new IllegalStateException("Error when acquiring session: " + e.getMessage(), e);
				}
				try {
					// When the user is not found, their access to this company is deleted from the
					// central database and the exception is rethrown.
					userContext = context.login(user, langCode, license, companySession, restoringCompany);
				} catch (UserNotFoundException e) {
					// user not found delete acc from DB
					csDatabase.deleteAccessInternal(user, context.getCompanyId());
					throw e;
				}

				if (userContext == null) {
					throw new IllegalStateException("userContext can't be null");
				}
			}
			// Set for both reused and new contexts, so the cleaner's four-hour idle time counts
			// from the last call here.
			userContext.setLastUsed(new Date());
		}
		LOG.debug("User context loaded: {}", userContext);

		return userContext;
	}

	/**
	 * Returns null outside a request or when the request has no principal. The cast assumes the
	 * principal is a TalreTroPrincipal, and the warning logs a new Throwable to capture the
	 * caller's stack.
	 */
	private Authenticator createAuthenticatorFromRequest() {
		Authenticator authenticator = null;
		HttpServletRequest request = HttpCurrentRequest.getCurrentRequest();
		if(request != null) {
			TalreTroPrincipal userPrincipal = (TalreTroPrincipal) request.getUserPrincipal();
			if(userPrincipal != null) {
				authenticator = userPrincipal.createServerAuthenticator();
			}
		}
		if (authenticator != null) {
			LOG.info("Missing authenticator was created from HttpServletRequest.");
		} else {
			String failReason = (request != null) ? "UserPrincipal" : "HttpServletRequest";
			LOG.warn("Authenticator was NOT recreated, due to missing " + failReason, new Throwable());
		}
		return authenticator;
	}

	/**
	 * The database update runs once per key and before the factory builds the context. A key is
	 * recorded only after a successful update, so a failed update is retried on the next creation.
	 * Not-authorized and schema-update failures become IllegalStateException.
	 */
	private CompanyContext createCompanyContext(String instanceId, String companyId, DatabaseInfo di) {
		LOG.debug("createCompanyContext(instanceId={}, companyId={}, di={})", instanceId, companyId, di);
		String companyKey = companyKey(instanceId, companyId);
		try {
			if (!updatedCompanies.contains(companyKey)) {
				TalreTroConnectorImpl.getInstance().updateDatabaseInternal(di, null);
				updatedCompanies.add(companyKey);
			}
			CompanyContext companyContext = factory.createCompanyContext(serverConfiguration, companyId, di, this.csDatabase.getInstanceId());

			return companyContext;
		} catch (WSNotAuthorizedException | SqlSchemaUpdateException e) {
			throw new IllegalStateException("Updating database is not allowed.", e);
		}
	}

	public ChangesHelper getChangesHelper() {
		return factory.getChangesHelper();
	}

	public HooksHelper getHooksHelper() {
		return factory.getHooksHelper();
	}

	public void ensureModulesInitialized() {
		factory.ensureModulesInitialized();
	}

	public void ensurePersistenceKernelInitialized() {
		factory.ensurePersistenceKernelInitialized();
	}

	/**
	 * Creates an accessor the first time a language is seen and serves it from the static cache
	 * afterwards.
	 */
	public BundleAccessor getBundleAccessor(Locale locale) {
		String lang = locale.getLanguage();
		if (!BUNDLE_ACCESSORS.containsKey(lang)) {
			LOG.trace("getBundleAccessor(locale={}); added new ServerBundleAccessorImpl(lang) to the cache.", locale);
			BUNDLE_ACCESSORS.put(lang, new ServerBundleAccessorImpl(lang));
		}
		return BUNDLE_ACCESSORS.get(lang);
	}

	public CompanyContextFactory getContextFactory() {
		return this.factory;
	}

	public String getText(String langCode, final String group, String msg, Object... args) {
		return factory.getText(langCode, group, msg, args);
	}

	/**
	 * Shorthand for getText with the "messages" group.
	 */
	public String getMessage(String langCode, String msg, Object... args) {
		return factory.getText(langCode, "messages", msg, args);
	}

	public BundleAccessor getBundleAccessorUcto(Locale locale) {
		return factory.getBundleAccessor(locale);
	}

	/**
	 * NORMAL uses listServers and drops deleting companies; other modes use listServersAll and
	 * keep them. Every returned entry has its host cleared, and EXTENDED also fills in the size
	 * from the company's statistics. The list from databaseManager is filtered and sorted in
	 * place, not copied.
	 */
	public Collection<DatabaseInfo> listCompanies(TalreTroPrincipal user, AbstractCompaniesResource.ListingMode listingMode) {
		LOG.debug("listCompanies(user={}, listingMode={})", user, listingMode);
		List<DatabaseInfo> companies = listingMode == AbstractCompaniesResource.ListingMode.NORMAL
				? databaseManager.listServers(user) : databaseManager.listServersAll(user);

		if(listingMode == AbstractCompaniesResource.ListingMode.NORMAL) {
			// remove deleting companies from list
			companies.removeIf(DatabaseInfo::isDeleting);
		}

		for (DatabaseInfo info : companies) {
			info.setDbHost(null);
			if(listingMode == AbstractCompaniesResource.ListingMode.EXTENDED) {
				CompanyStatistics stat = CompanyDatabase.getStatistics(info.getDbNazev());
				info.setSize(stat.getDb_size());
			}
		}
		// sortuj spolecnosti dle nazvu
		final Comparator<String> strComp = WSStringUtils.getComparator();
		// Sorts by display name with the WSStringUtils comparator.
		java.util.Collections.sort(companies, new java.util.Comparator<DatabaseInfo>() {

			@Override
			public int compare(DatabaseInfo o1, DatabaseInfo o2) {
				return strComp.compare(o1.getNazev(), o2.getNazev());
			}
		});
		return companies;
	}
}
