/*
 * Provides the JAX-RS base resource for the company list, restoring a company from an uploaded
 * backup, upgrading a company's schema, and locating the sub-resource for one company. A restore
 * first normalizes the id and redirects if it changed, then refuses an existing company or a user
 * without create rights. It then spools the upload to a temp file, creates the database and its
 * central record, and restores the backup into it. After that it upgrades the schema, grants the
 * caller admin access, and moves the record from ESTABLISHING to ESTABLISHED. Failures after
 * creation delete everything about the company. CurrentInstanceCompanyKeys is set before
 * company-scoped calls and cleared in finally blocks.
 */
package cz.talretro.net.server.services;

import com.sun.jersey.api.view.Viewable;

import cz.talretro.api.AdminHelper;
import cz.talretro.api.BundleAccessor;
import cz.talretro.api.CompanyContext;
import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.api.DataType;
import cz.talretro.api.UnauthorizedException;
import cz.talretro.api.UserContext;
import cz.talretro.api.changes.HooksHelper;
import cz.talretro.net.server.DatabaseManager;
import cz.talretro.net.server.HttpCurrentRequest;
import cz.talretro.net.server.action.ActionTool;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.net.server.action.NaviPathControllable;
import cz.talretro.net.server.action.OwnUrlable;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.CompanyDatabase;
import cz.talretro.net.server.database.DatabaseInfoUpdate;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.http.JerseyConfig;
import cz.talretro.net.server.http.LocaleResolver;
import cz.talretro.net.server.http.error.CompanyAccessForbiddenException;
import cz.talretro.net.server.http.error.ServerStartingException;
import cz.talretro.net.server.rmi.TalreTroConnectorImpl;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSNotAuthorizedException;
import cz.talretro.service.WSPostgreRestore;
import cz.talretro.service.WSServerException;
import cz.talretro.service.WSServerRTException;
import cz.talretro.sql.SqlSchemaUpdateException;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSDatabaseUtil;
import cz.talretro.util.WSServerUtil;
import cz.talretro.util.WSStreamUtil;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.jdbc.ConnectionSource;
import cz.talretro.util.jdbc.JdbcException;
import cz.talretro.util.jdbc.JdbcTemplate;
import cz.talretro.util.jdbc.TxManager;
import cz.talretro.vo.AccessInfo;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCompaniesResource extends AbstractResource<DatabaseInfo> implements Documentable, NaviPathControllable, OwnUrlable {
	private static final Logger LOG = LoggerFactory.getLogger(AbstractCompaniesResource.class);

	public static final String COMPANY_RESTORE_PATH = "/{company}/restore";
	public static final String COMPANY_BACKUP_MEDIA_TYPES = "application/x-talretro-backup,application/octet-stream";

	/**
	 * Passed to companyManager.listCompanies; only ALL also turns off the boolean flag that
	 * getCompany passes to the access checks.
	 */
	public static enum ListingMode {
		NORMAL, ALL, EXTENDED;
	}

	@Override
	public String getName() {
		return "companies.name";
	}

	@Override
	public String getShortName() {
		return "companies.goBack";
	}

	@Override
	public boolean shouldAddToNaviPath() {
		return false;
	}

	protected FlexiContainer flexiContainer;

	protected CompanyManager companyManager;

	private Locale locale;

	private BundleAccessor bundleAccessor;

	private AdminHelper adminHelper;

	DatabaseManager databaseManager;

	protected CentralServerDatabase csDatabase;

	protected ListingMode listingMode;

	public AbstractCompaniesResource(FlexiContainer fc, SecurityContext securityContext, CompanyManager companyManager, BundleAccessor bundleAccessor,
			AdminHelper adminHelper, Locale locale, DatabaseManager databaseManager, CentralServerDatabase csDatabase, ListingMode listingMode) {
		super(securityContext);
		this.flexiContainer = fc;
		this.companyManager = companyManager;
		this.adminHelper = adminHelper;
		this.locale = locale;
		this.bundleAccessor = bundleAccessor;
		this.databaseManager = databaseManager;
		this.csDatabase = csDatabase;
		this.listingMode = listingMode;
		// The check runs after the fields are set, so while the server is still starting every
		// request fails here with ServerStartingException.
		if (!WSServerUtil.isServerInitialized()) throw new ServerStartingException();
	}

	public AbstractCompaniesResource(FlexiContainer fc, SecurityContext securityContext, CompanyManager companyManager, BundleAccessor bundleAccessor,
			AdminHelper adminHelper, Locale locale, DatabaseManager databaseManager, CentralServerDatabase csDatabase) {
		this(fc, securityContext, companyManager, bundleAccessor, adminHelper, locale, databaseManager, csDatabase, ListingMode.NORMAL);
	}

	/**
	 * Skips the server-initialized check and leaves every field null, including listingMode.
	 */
	public AbstractCompaniesResource() {
		super();
	}

	/**
	 * Subclasses pick the company resource class that getCompany creates in the child container.
	 */
	protected abstract Class<? extends AbstractCompanyResource> getCompanyResourceClass();

	public TalreTroPrincipal getUserPrincipal() {
		return (TalreTroPrincipal) getSecurityContext().getUserPrincipal();
	}

	public BundleAccessor getBundleAccessor() {
		return bundleAccessor;
	}

	@Override
	public Collection<DataType> getSupportedFormats() {
		// A new list is built on every call, so callers can change it without affecting other
		// requests.
		return new ArrayList<DataType>(Arrays.asList(DataType.xml, DataType.json));
	}

	@GET
	@Produces(MediaType.TEXT_HTML)
	public Response getHtml() {
		// The template is looked up by the concrete subclass's simple name, so each subclass needs
		// its own index template under this package path.
		String templateName = "/cz/talretro/net/server/services/" + this.getClass().getSimpleName() + "/index";
		return Response.ok().variant(JerseyConfig.HTML_TEXT_VARIANT).entity(new Viewable(templateName, this)).build();
	}

	/**
	 * Returns the resource itself; for media types other than HTML, its getList property is
	 * marshalled as repeated company elements.
	 */
	@GET
	public AbstractCompaniesResource getXML() {
		return this;
	}

	@Override
	public Collection<DatabaseInfo> getWebDavList() {
		return getList();
	}

	@XmlElement(name = "company")
	public Collection<DatabaseInfo> getList() {
		TalreTroPrincipal user = (TalreTroPrincipal) getSecurityContext().getUserPrincipal();
		return companyManager.listCompanies(user, listingMode);
	}

	@Path(COMPANY_RESTORE_PATH)
	@Consumes(COMPANY_BACKUP_MEDIA_TYPES)
	@POST
	public Response doRestorePost(@PathParam("company") String companyIdParam, @QueryParam("skipZurnal") String skipZurnal, @QueryParam("skipChangelog") String skipChangelog,
			@QueryParam("licenseGroup") String skupina, @Context SecurityContext securityContext, @Context UriInfo uriInfo, @Context HttpServletRequest request,
			@Context HttpHeaders httpHeaders) {
		// POST and PUT share one restore implementation.
		return doRestore(companyIdParam, skipZurnal, skipChangelog, skupina, securityContext, uriInfo, request, httpHeaders);
	}

	@Path(COMPANY_RESTORE_PATH)
	@Consumes(COMPANY_BACKUP_MEDIA_TYPES)
	@PUT
	public Response doRestore(@PathParam("company") String companyIdParam, @QueryParam("skipZurnal") String skipZurnal,
			@QueryParam("skipChangelog") String skipChangelog, @QueryParam("licenseGroup") String skupina, @Context SecurityContext securityContext,
			@Context UriInfo uriInfo, @Context HttpServletRequest request, @Context HttpHeaders httpHeaders) {
		String companyId = WSStringUtils.machineName(companyIdParam);
		// Whenever machineName changes the id, no restore happens here; the client is sent to the
		// normalized id instead.
		if (!companyId.equals(companyIdParam)) {
			// serad content stream, aby klient neodpojoval
			try {
				InputStream is = request.getInputStream();
				byte[] buf = new byte[8192];
				while (is.read(buf) != -1) {
				}
			} catch (IOException e) {
				// A read failure is only logged; the redirect is returned either way.
				LOG.debug("Error draining request body before redirect", e);
			}
			// variabilni ID do URL za /c/
			HttpServletRequest currentRequest = HttpCurrentRequest.getCurrentRequest();
			// Only the scheme and path are replaced, so the query string, including skipZurnal,
			// skipChangelog and licenseGroup, carries over to the redirect target.
			UriBuilder builder = UriBuilder.fromUri(uriInfo.getRequestUri()).scheme(currentRequest.getScheme())
					.replacePath("/c/" + companyId + "/restore");
			URI uri = builder.build();
			// A temporary redirect asks the client to repeat the same method and body at the new
			// URI.
			return Response.temporaryRedirect(uri).build();
		}
		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		DatabaseInfo databaseInfo;
		// An existing company is refused with 400 before any of the upload is read.
		if ((databaseInfo = databaseManager.getDatabaseInfo(user, companyId, false, false)) != null)
			throw new WebApplicationException(new IllegalStateException("Company '" + companyId + "' already exists"), Response.Status.BAD_REQUEST);

		if (!user.getUserInfo().isCreateCompany()) throw new UnauthorizedException("Not sufficient privileges to restore company.");

		OpaqueId groupId = GroupsResource.getGroupForId(skupina, databaseManager.getCentralServerDatabase(), user);

		// Declared outside the try so that the outer finally can delete the temp file on every
		// exit.
		File tempFile = null;
		try {
			// ok and dbCreated drive the cleanup in the inner finally: the company is deleted only
			// if its database was created and the method did not reach the success return.
			boolean ok = false;
			boolean dbCreated = false;
			// Held in an AtomicReference because lambdas need an effectively final holder, and the
			// value is later replaced by the result of the state update.
			AtomicReference<DatabaseInfo> atomicDatabaseInfo = new AtomicReference<DatabaseInfo>(new DatabaseInfo());
			try {
				String name = ActionTool.getStringFromQuery(uriInfo, "name");
				// Here companyIdParam equals companyId, because any other value was redirected
				// above.
				if (name == null || name.isEmpty())
					name = companyIdParam;

				databaseInfo = atomicDatabaseInfo.get();
				databaseInfo.setDbNazev(companyId);
				databaseInfo.setNazev(name);
				databaseInfo.setDbHost("$$centralServerCon$$");
				databaseInfo.setShow(true);
				databaseInfo.setLicenseGroup(groupId);
				// Starts as ESTABLISHING; the final update only succeeds while the record is still
				// in this state.
				databaseInfo.setStavEnum(DatabaseInfo.DB_STAV.ESTABLISHING);

				List<String> skipTables = new ArrayList<String>();
				// Only the exact value "1" skips a table, so skipZurnal=1&skipChangelog=1 gives
				// [wzurnal, changelog], while "true" skips nothing.
				if ("1".equals(skipZurnal)) {
					skipTables.add("wzurnal");
				}
				if ("1".equals(skipChangelog)) {
					skipTables.add("changelog");
				}

				InputStream in;
				OutputStream out;
				tempFile = File.createTempFile("talretroRestore", companyId);
				// The guard is checked before any byte is read, and the wrapped stream is what
				// gets copied, so the guard sees the whole upload.
				RestoreSpaceGuard spaceGuard = RestoreSpaceGuard.forFile(tempFile, request.getContentLengthLong(),
						databaseManager.getServerConfiguration().getRestoreFreeSpaceReserveMb(), companyId);
				spaceGuard.checkBeforeUpload();
				in = spaceGuard.guard(request.getInputStream());
				out = new FileOutputStream(tempFile);
				// The whole backup is on disk before any database work starts.
				WSStreamUtil.copy(in, out);

				final ServerDbConnManager dbConnManager = databaseManager.getServerConnManager();
				ConnectionSource defaultConnSource = dbConnManager.getConnectionSource("postgres");
				Random rand = new Random();
				// Reads the database server's version number in its own one-off transaction on the
				// connection source named postgres.
				int serverVersion = TxManager.onetime(defaultConnSource).getInTransaction(jdbc -> new WSDatabaseUtil(jdbc.connection).dbServerVersionNum());
				boolean asNewCompany = true;
				WSPostgreRestore restore = new WSPostgreRestore(tempFile, companyId, databaseManager.getDbConnConfig(),
						serverVersion, user.getName() + rand.nextInt(9999),
						skipTables, dbConnManager.getJdbcConnectTimeout(), dbConnManager.getJdbcLoginTimeout(), asNewCompany);
				
				// The country code is found before the database is created, so a legislation
				// rejection leaves only the temp file to remove.
				Optional<String> countryCode = detectCountryCodeInBackupListFile(restore.getListFile());
				if (countryCode.isPresent()) {
					databaseInfo.setCountryCode(countryCode.get());
				}
				CsLicenseHelper licenseHelper = CsLicenseHelper.instance(groupId);
				licenseHelper.checkLegislation(databaseInfo.getCountryCode(), LocaleResolver.getLocale(httpHeaders));

				// Creation and the central record happen in one transaction. If the database
				// already exists, dbCreated stays false, so the cleanup never deletes the existing
				// company.
				dbCreated = TxManager.onetime(defaultConnSource).getInTransaction(jdbc -> initDbForRestore(jdbc, atomicDatabaseInfo.get(), user));
				if (!dbCreated) {
					throw new WSServerRTException("Company database '" + companyId + "' already exists.");
				}
				ConnectionSource companyConnSource = dbConnManager.getConnectionSource(companyId);
				// The backup is restored through the new company's own connection source, not the
				// postgres one.
				TxManager.onetime(companyConnSource).doInTransaction(jdbc -> restore.restoreDatabase(jdbc.connection));

				try {
					CompanyDatabase.updateDatabase(companyConnSource, databaseInfo);
				} catch (SqlSchemaUpdateException e) {
					// Wrapped as a runtime exception, so ok stays false and the new company is
					// deleted in the finally.
					throw new WSServerRTException("Update of company database failed.", e);
				}
				// The restoring user gets admin access to the new company.
				AccessInfo ai = new AccessInfo();
				ai.setDbNazev(companyId);
				ai.setUzivatel(user.getName());
				ai.setAdmin(true);
				csDatabase.createOrUpdateAccessInfoInternal(ai);

				CurrentInstanceCompanyKeys.setCompanyId(companyId);

				// This is a conditional update: it expects the same record id and the ESTABLISHING
				// state, and its result replaces the held DatabaseInfo so that later steps see the
				// new state.
				TxManager.onetime(defaultConnSource).doInTransaction(
						jdbc -> {
							DatabaseInfoUpdate established = DatabaseInfoUpdate.stav(atomicDatabaseInfo.get().getDbNazev(), DatabaseInfo.DB_STAV.ESTABLISHED);
							established.expectedRecordId = atomicDatabaseInfo.get().getRecordId();
							established.expectedStav = DatabaseInfo.DB_STAV.ESTABLISHING;
							atomicDatabaseInfo.set(csDatabase.updateDatabaseInfo(established));
						});

				databaseInfo = atomicDatabaseInfo.get();

				// Users are managed unless noManageUsers=1; createUsers=1 passes true.
				if (!"1".equals(request.getParameter("noManageUsers"))) {
					manageUsersInNewDatabase(databaseInfo, user, "1".equals(request.getParameter("createUsers")));
				}
				if ("1".equals(request.getParameter("forTesting"))) {
					// Errors are logged inside initializeTesting, so testing setup never fails the
					// restore.
					initializeTesting(databaseInfo, request, companyManager.getHooksHelper());
				}

				// The persistence kernel is initialized before the hooks are counted; any
				// registered hook turns on change watching for this company.
				companyManager.ensurePersistenceKernelInitialized();
				if (companyManager.getHooksHelper().hooksCount(false) > 0) {
					csDatabase.setWatchingChanges(companyId, true);
				}

				UserInfo userInfo = user.getUserInfo();
				CompanyContext cC = companyManager.getCompanyContext(companyId, databaseInfo);
				UserContext uC = companyManager.getUserContext(cC, userInfo, locale.getLanguage());
				adminHelper.deactivateAutomationsAfterRestore(uC);
				// When no name was given in the query, setCompanyNameFromSettings is called with
				// the id.
				if (WSStringUtils.isEmpty(ActionTool.getStringFromQuery(uriInfo, "name"))) {
					adminHelper.setCompanyNameFromSettings(companyIdParam, uC);
				}

				// Set just before the return, so any exception above leaves ok false and triggers
				// deletion.
				ok = true;
				return Response.ok().header("X-Flexi-Company-Record-Id", databaseInfo.getRecordId()).header("X-Flexi-Company-Id", databaseInfo.getId()).build();
			} finally {
				// Runs on every exit. The deletion uses a fresh transaction, and its own errors
				// are only logged so that the original exception still propagates.
				CurrentInstanceCompanyKeys.removeCompanyId();
				if (!ok && dbCreated) {
					TxManager.onetime(databaseManager.getServerConnManager().getConnectionSource("postgres")).doInTransaction(jdbc -> {
						try {
							databaseManager.getCompanyDatabase().deleteAllAboutCompany(jdbc.connection, atomicDatabaseInfo.get());
						} catch (Exception thr) {
							LOG.error("Deletion failed.", thr);
						}
					});
				}
			}
		} catch (WSServerException exc) {
			// Checked service and IO exceptions are wrapped in RuntimeException; JdbcException is
			// rethrown unchanged.
			throw new RuntimeException(exc);
		} catch (WSBusinessException exc) {
			throw new RuntimeException(exc);
		} catch (IOException exc) {
			throw new RuntimeException(exc);
		} catch (JdbcException exc) {
			throw exc;
		} finally {
			// Runs after the inner finally, so the temp file outlives any cleanup that needs it.
			if (tempFile != null) tempFile.delete();
		}
	}

	/**
	 * Uses the first line where the pattern is found anywhere; group 2 is the two lowercase
	 * letters, upper-cased. For example, "TYPE public locale_sk" gives "SK", and no matching line
	 * gives empty. The matcher is run again because the filter keeps only the line, not the match.
	 * Lines are streamed and closed by try-with-resources.
	 */
	private static Optional<String> detectCountryCodeInBackupListFile(File listFile) throws IOException {
		Pattern pattern = Pattern.compile("TYPE (public )?locale_([a-z]{2})");
		try (Stream<String> lines = Files.lines(Paths.get(listFile.getAbsolutePath()))) {
			Optional<String> matching = lines
					.filter(line -> pattern.matcher(line).find())
					.findFirst();
			if (matching.isPresent()) {
				Matcher matcher = pattern.matcher(matching.get());
				if (matcher.find()) {
					String countryCode = matcher.group(2).toUpperCase();
					return Optional.of(countryCode);
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns Boolean to fit getInTransaction. The central DatabaseInfo row is written only when
	 * the database was actually created, in the caller's transaction.
	 */
	private Boolean initDbForRestore(JdbcTemplate jdbc, DatabaseInfo databaseInfo, TalreTroPrincipal user) {
		WSDatabaseUtil dbUtil = new WSDatabaseUtil(jdbc.connection);
		boolean created = databaseManager.getCompanyDatabase().createDatabaseForRestore(dbUtil, databaseInfo, user.getName());
		if (created) {
			csDatabase.createDatabaseInfo(databaseInfo);
		}
		return created;
	}

	/**
	 * Sets both instance and company keys for the user-management call and always clears them
	 * afterwards.
	 */
	private void manageUsersInNewDatabase(DatabaseInfo databaseInfo, TalreTroPrincipal user, boolean createUsers)
			throws WSBusinessException, WSServerException {
		LOG.debug("manageUsersInNewDatabase(databaseInfo={}, user={}, createUsers={})", databaseInfo, user, createUsers);

		try {
			String companyId = databaseInfo.getDbNazev();
			CompanyContext cc = companyManager.getCompanyContext(companyId, databaseInfo);
			CurrentInstanceCompanyKeys.setAll(cc.getInstanceId(), companyId);
			UserInfo userInfo = user.getUserInfo();
			UserContext userContext = companyManager.getUserContext(cc, userInfo, locale.getLanguage(), true);
			adminHelper.manageUsersInNewDatabase(databaseInfo, userInfo, userContext, createUsers);
		} finally {
			CurrentInstanceCompanyKeys.removeAll();
		}
	}

	/**
	 * Business exceptions are logged and swallowed; the keys are always cleared.
	 */
	private void initializeTesting(DatabaseInfo databaseInfo, HttpServletRequest request, HooksHelper hookHelper) {
		LOG.debug("initializeTesting(databaseInfo={}, request={}, hookHelper={})", databaseInfo, request, hookHelper);

		try {
			String companyId = databaseInfo.getDbNazev();
			CompanyContext cc = companyManager.getCompanyContext(companyId, databaseInfo);
			CurrentInstanceCompanyKeys.setAll(cc.getInstanceId(), companyId);
			adminHelper.initializeTesting(request, hookHelper);
		} catch (WSBusinessException ex) {
			LOG.error("initializeTesting() failed!", ex);
		} finally {
			CurrentInstanceCompanyKeys.removeAll();
		}
	}

	@POST
	@Path("/{company}/database-upgrade")
	public Response upgradeDatabase(@Context SecurityContext securityContext, @PathParam("company") String companyId) throws WSNotAuthorizedException,
			SqlSchemaUpdateException {
		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		// Access is checked with false as the final flag; the instance and company keys stay set
		// only while updateDatabaseInternal runs.
		DatabaseInfo databaseInfo = companyManager.checkAccess(user, companyId, false);
		CurrentInstanceCompanyKeys.setAll(csDatabase.getInstanceId(), companyId);
		try {
			TalreTroConnectorImpl.getInstance().updateDatabaseInternal(databaseInfo, null);
			return Response.ok().build();
		} finally {
			CurrentInstanceCompanyKeys.removeAll();
		}
	}

	private boolean companyDatabaseExists(String companyId) {
		ServerDbConnManager connections = databaseManager.getServerConnManager();
		// Existence is checked by name over the postgres connection source in a one-off
		// transaction.
		return TxManager.onetime(connections.getConnectionSource("postgres")).getInTransaction(
				jdbc -> new WSDatabaseUtil(jdbc.connection, connections.getDbConnConfig()).existsDB(companyId));
	}

	/**
	 * Delete company data in company database and company row in Flexi DB.
	 * 
	 * @param company
	 *            Company to delete
	 * @return always "ok"
	 */
	String deleteCompanyDatabase(DatabaseInfo company) {
		// The deletion runs in a single transaction on the postgres connection source.
		TxManager.onetime(databaseManager.getServerConnManager().getConnectionSource("postgres"))
				.doInTransaction(jdbc -> databaseManager.getCompanyDatabase().deleteAllAboutCompany(jdbc.connection, company));
		return "ok";
	}

	@Path("/{company}")
	public AbstractCompanyResource getCompany(@Context SecurityContext securityContext, @Context HttpHeaders httpHeaders,
			@PathParam("company") String companyId, @Context UriInfo uriInfo, @Context Request request) {
		LOG.debug("getCompany(securityContext, httpHeaders, companyId={})", companyId);

		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		// DELETE of the company itself (optionally with a trailing slash) uses the deletion access check
		String matchedPath = (String) uriInfo.getMatchedURIs(false).get(0);
		// getMatchedURIs lists the current match first, so matchedPath is the company segment.
		// With matched path c/demo, the request paths c/demo and c/demo/ count as deleting the
		// company, while c/demo/faktura does not.
		String requestedPath = uriInfo.getPath(false);
		boolean deleteCompany = HttpMethod.DELETE.equals(request.getMethod())
				&& (requestedPath.equals(matchedPath) || (matchedPath + "/").equals(requestedPath));
		// Only ListingMode.ALL passes false to either check.
		DatabaseInfo databaseInfo = deleteCompany ? companyManager.checkDeletionAccess(user, companyId, listingMode != ListingMode.ALL)
				: companyManager.checkAccess(user, companyId, listingMode != ListingMode.ALL);

		// The keys are set for the returned company resource to use; this method does not clear
		// them.
		CurrentInstanceCompanyKeys.setAll(csDatabase.getInstanceId(), companyId);

		AbstractCompanyResource abstractCompanyResource = flexiContainer.createChildWith(httpHeaders, databaseInfo).createComponent(
				getCompanyResourceClass());

		// The blocked-access check is skipped for a company already being deleted, for a user
		// authenticated without a username, and for a DELETE of a company whose database no longer
		// exists, so such a company can still be deleted.
		if (!databaseInfo.isDeleting() && !user.isServerAuthWithoutUsername() && (!deleteCompany || companyDatabaseExists(companyId))
				&& abstractCompanyResource.isCompanyAccessBlocked()) {
			throw new CompanyAccessForbiddenException();
		}

		return abstractCompanyResource;
	}

}
