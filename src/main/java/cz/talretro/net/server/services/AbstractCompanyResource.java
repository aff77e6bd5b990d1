/*
 * Serves one company's REST and HTML endpoints: company metadata, editing and deletion, database
 * backup and moves, evidence lists, permissions, configurable reports and metadata export, plus
 * locators that hand evidence paths and sub-areas to other resources. The company is described by
 * the DatabaseInfo given to the constructor, and its database name is the id passed to
 * CompanyManager, CompanyDatabase and the backup tool. Most endpoints go through getUserContext,
 * which builds the UserContext once per instance from the request's principal and locale and then
 * reuses it. Evidence paths are resolved by getEvidence, which runs access and license checks
 * before trying the real accessor and then the virtual one.
 */
package cz.talretro.net.server.services;

import com.sun.jersey.api.NotFoundException;
import com.sun.jersey.api.view.Viewable;
import com.sun.jersey.spi.container.ContainerRequest;

import cz.talretro.api.ActionEvidenceType;
import cz.talretro.api.AdminHelper;
import cz.talretro.api.ApiHelper;
import cz.talretro.api.BundleAccessor;
import cz.talretro.api.CompanyContext;
import cz.talretro.api.DataType;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceDescriptor;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.NastaveniEvidence;
import cz.talretro.api.ReportDescriptorSimple;
import cz.talretro.api.ReportDescriptorsSimple;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContextProvider;
import cz.talretro.api.UnauthorizedException;
import cz.talretro.api.UserContext;
import cz.talretro.api.VirtualEvidence;
import cz.talretro.api.VirtualEvidenceDescriptor;
import cz.talretro.api.VirtualEvidenceType;
import cz.talretro.api.changes.ChangesHelper;
import cz.talretro.api.changes.HooksHelper;
import cz.talretro.net.server.DatabaseManager;
import cz.talretro.net.server.action.Companyable;
import cz.talretro.net.server.action.NaviPathControllable;
import cz.talretro.net.server.action.UserContextable;
import cz.talretro.net.server.cloud.DatabaseMover;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.CompanyDatabase;
import cz.talretro.net.server.database.DatabaseInfoUpdate;
import cz.talretro.net.server.evidence.AttachmentEvidenceResource;
import cz.talretro.net.server.evidence.NastaveniEvidenceResource;
import cz.talretro.net.server.http.HttpParams;
import cz.talretro.net.server.http.JerseyConfig;
import cz.talretro.net.server.http.LocaleResolver;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.http.error.LocalizedBusinessException;
import cz.talretro.net.server.services.data.CompanyStatistics;
import cz.talretro.net.server.services.data.EvidenceDescriptors;
import cz.talretro.net.server.services.data.EvidencePermission;
import cz.talretro.net.server.services.data.EvidencePermissions;
import cz.talretro.net.server.services.data.Permissions;
import cz.talretro.net.server.services.data.VirtualEvidenceDescriptors;
import cz.talretro.net.server.services.sencha.CompanySencha;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.ServerLicenseCompliance;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSPostgreBackup;
import cz.talretro.stapler.export.DataWriter;
import cz.talretro.stapler.export.ImportResultWriter;
import cz.talretro.stapler.export.JSONDataWriter;
import cz.talretro.stapler.export.XMLDataWriter;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.PaymentRequiredException;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.WSToXml;
import cz.talretro.vo.CompanyInfo;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.GroupInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.WSIdable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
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
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.core.Variant;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract JAX-RS resource for a single company; its HTML views are looked up under a folder named
 * after the concrete subclass's simple name, so each subclass needs its own set of templates.
 */
public abstract class AbstractCompanyResource extends AbstractResource<EvidenceDescriptor> implements NaviPathControllable,
Companyable, UserContextable {

	/**
	 * The navigation name is the company name behind a fixed "!!!" prefix, the short name is a
	 * fixed key string, and returning false from shouldAddToNaviPath keeps this resource out of
	 * the navigation path.
	 */
	@Override public String getName() { return "!!!"+getCompanyName(); }
	@Override public String getShortName() { return "company.goBack"; }
	@Override public boolean shouldAddToNaviPath() { return false; }
	
	/**
	 * Formats offered for this company, XML and JSON at first; getBackupHtml replaces the list
	 * with an empty one for the rest of this instance's life.
	 */
	private List<DataType> supportedFormats = Arrays.asList(DataType.xml,DataType.json);
	
	public static final String TALRETRO_BACKUP_CONTENT_TYPE = "application/x-talretro-backup";
	/**
	 * Path of getMetadata; the three names below are its boolean query parameters.
	 */
	public static final String METADATA_PATH = "/metadata";
	public static final String PERMISSIONS_PARAM = "permissions";
	public static final String WITH_TRANSLATED_PATH_PARAM = "withTranslatedPaths";
	public static final String WITH_TRANSLATED_PROPS_PARAM = "withTranslatedProps";

    private static final Logger LOG = LoggerFactory.getLogger(AbstractCompanyResource.class);
    private FlexiContainer flexiContainer;
    private CompanyManager companyManager;
	/**
	 * Describes the company this resource serves; editCompany changes it in place, so later reads
	 * in the same instance see the edited name, visibility and license group.
	 */
	private DatabaseInfo databaseInfo;
	private HttpHeaders httpHeaders;
	private AbstractCompaniesResource companiesResource;
	private CentralServerDatabase csDatabase;
	/**
	 * Package-private, unlike the other fields; supplies the server configuration, the company
	 * database and the connection settings used by getHooks and getBackup.
	 */
	DatabaseManager databaseManager;
	private AdminHelper adminHelper;
	/**
	 * Filled lazily by getUserContext and then reused for every later call on this instance.
	 */
	private UserContext userContext;

	/**
	 * Sets no fields; only the nine-argument constructor fills the collaborators that the company
	 * methods depend on.
	 */
	public AbstractCompanyResource() {
	}

	/**
	 * Stores the collaborators as given; the security context goes to the superclass, and the rest
	 * of the class reads it back through getSecurityContext.
	 */
	public AbstractCompanyResource(FlexiContainer fc, AbstractCompaniesResource companiesResource, HttpHeaders httpHeaders, DatabaseInfo
			database, CompanyManager companyManager, SecurityContext securityContext, CentralServerDatabase csDatabase, DatabaseManager
			databaseManager, AdminHelper adminHelper) {
		super(securityContext);
		flexiContainer = fc;
		this.companyManager = companyManager;
		databaseInfo = database;
		this.httpHeaders = httpHeaders;
		this.companiesResource = companiesResource;
		this.csDatabase = csDatabase;
		this.databaseManager = databaseManager;
		this.adminHelper = adminHelper;
	}

	/**
	 * Returns a new list each time, so a caller that changes the result does not touch the field.
	 */
	public Collection<DataType> getSupportedFormats() {
		return new ArrayList<DataType>(supportedFormats);
	}

	/**
	 * The message bundle belongs to the companies resource; every localized error text in this
	 * class is looked up through it with a fallback text.
	 */
	public BundleAccessor getBundleAccessor() {
		return companiesResource.getBundleAccessor();
	}
	
	public AbstractCompaniesResource getCompaniesResource() {
		return companiesResource;
	}

	/**
	 * The database name is the company id, the key used for access checks, statistics, user
	 * context lookup, the backup temp file name and database moves.
	 */
	@Override public String getCompanyId() {
		return databaseInfo.getDbNazev();
	}
	
	public String getCompanyName() {
		return databaseInfo.getNazev();
	}

	/**
	 * The company's license group, which getHasDashboard uses to query the license; getEvidence
	 * uses the user's group instead.
	 */
	public OpaqueId getCompanyIdCsSkupina() {
		return databaseInfo.getLicenseGroup();
	}

	/**
	 * When getXml returns this resource, the company info is serialized under a "company" element.
	 */
	@XmlElement(name = "company")
	public DatabaseInfo getDatabaseInfo() {
		return databaseInfo;
	}

	public HttpHeaders getHttpHeaders() {
		return httpHeaders;
	}

	@Path("/statistics")
	public CompanyStatistics getStatistics() throws WSBusinessException {
		return CompanyDatabase.getStatistics(getCompanyId());
	}
	
	@GET
	@Path("/session-keep-alive")
	public Response getSessionKeepAlive(@Context SecurityContext securityContext, @Context HttpServletResponse response) throws Exception {
		// Keep-alive handling is done by LoginLogoutResource with this request's security context.
		return LoginLogoutResource.sessionKeepAlive(securityContext);
	}

	@GET
	@Path("/config:k-collect")
	@Produces("application/xml")
	public String getConfigKCollect() throws WSBusinessException {
		// The license check runs before the company context is fetched, so the config is only
		// built after it has passed.
		CsLicenseHelper.instance(getSecurityContext()).checkOfflineCteckaEnabled();
		// Gets the context through CompanyManager, with the company id and DatabaseInfo, rather
		// than through the user context, then renders the KCOLLECT config for the current user.
		CompanyContext context = companyManager.getCompanyContext(getCompanyId(), databaseInfo);
		return context.getConfig(CompanyContext.ConfigType.KCOLLECT, getUserContext());
	}

	@Path("/sencha")
	public CompanySencha getSencha() {
		// A new locator object is created per call and given this resource, so the sub-resource
		// reads the company and user context through it.
		return new CompanySencha(this, getSecurityContext());
	}

	@Path("/ai")
	public CompanyAiResource getAi() {
		return new CompanyAiResource(this, getSecurityContext());
	}

	@Path("/changes")
	public CompanyChanges getChanges() {
		// Creates a child container holding the bundle accessor, the lazily built user context and
		// the changes helper, so CompanyChanges can be constructed from those components.
		return (CompanyChanges) flexiContainer.createChildWith(getBundleAccessor(), getUserContext(), companyManager.getChangesHelper())
				.createComponent(CompanyChanges.class);
	}

	@Path("/hooks")
	public Object getHooks() throws WSBusinessException {
		// Order matters: license access first, then persistence kernel setup, then the server's
		// hook setting and the changelog setting, each failing check throwing a localized
		// WSBusinessException.
		CsLicenseHelper.instance(getSecurityContext()).checkWebHooksAccess();
		companyManager.ensurePersistenceKernelInitialized();
		if (!databaseManager.getServerConfiguration().getEnableHooks()) {
			String error = getBundleAccessor().getMessage("hooksNotEnabled", "Hooks are not enabled in flexibee-server.xml");
			throw new WSBusinessException(error);
		} else if (!CompanyManager.instance().getChangesHelper().isChangelogEnabled()) {
			String error = getBundleAccessor().getMessage("changelogNotEnabled", "Changelog is not enabled");
			throw new WSBusinessException(error);
		} else {
			// Registers the changes and hooks helpers directly on this resource's container, not
			// on a child, and then builds CompanyHooks from it.
			return flexiContainer
					.addComponent(ChangesHelper.class, companyManager.getChangesHelper())
					.addComponent(HooksHelper.class, companyManager.getHooksHelper())
					.createComponent(CompanyHooks.class);
		}
	}
	
    @GET
    @Produces("text/html")
    public Response getHtml() {
        // The cookie records this company id with path "/" and HttpOnly, so later requests to any
        // server path carry it and page scripts cannot read it.
        String startCompanyIdCookie = "startCompanyId="+getCompanyId()+"; expires=Tue, 8 Jul 2100 13:55:48 UTC; path=/; HttpOnly";
		// The template path uses the concrete class name: a subclass named Foo renders
		// "/cz/talretro/net/server/services/Foo/index" with this resource as its model.
		return Response.ok().header("Set-Cookie", startCompanyIdCookie).expires(getDefaultExpiration()).variant(JerseyConfig.HTML_TEXT_VARIANT)
        			.entity(new Viewable("/cz/talretro/net/server/services/" + getClass().getSimpleName() + "/index", this)).build();
    }
    
    @GET
    @Path("/parametr-types")
    @Produces("text/html")
    public Response getParameters() {
        // Same naming as getHtml, using the "parameters" template of the concrete subclass.
        return Response.ok().variant(JerseyConfig.HTML_TEXT_VARIANT)
        			.entity(new Viewable("/cz/talretro/net/server/services/" + getClass().getSimpleName() + "/parameters", this)).build();
    }
    
    @GET
	public AbstractCompanyResource getXml() {
		return this;
	}

    /**
     * Either the delete-company right or server authentication is enough. The principal must be a
     * TalreTroPrincipal.
     */
    @DELETE
	public String deleteCompany(@Context SecurityContext securityContext) {	
		// The cast fails with ClassCastException for any other principal type; a null principal
		// fails on the next line.
		TalreTroPrincipal user = (TalreTroPrincipal)securityContext.getUserPrincipal();
		if (!user.getUserInfo().isDeleteCompany() && !user.isServerAuth()) {
			throw new UnauthorizedException("Not sufficient privileges to delete company.");
		}
		// The last argument is false here, while getEvidence passes true to checkAccess; the
		// returned DatabaseInfo, not the field, is what the companies resource deletes.
		DatabaseInfo company = companyManager.checkDeletionAccess(user, getCompanyId(), false);
    	return companiesResource.deleteCompanyDatabase(company);
    }
    
	/**
	 * Applies only fields that are supplied and differ from the current values, changes both the
	 * in-memory DatabaseInfo and a DatabaseInfoUpdate, and writes to the central database once at
	 * the end.
	 */
	@PUT()
	public Response editCompany(CompanyInfo changes, @Context SecurityContext securityContext, @Context MyUriBuilder uriBuilder, @Context UriInfo uriInfo) throws WSBusinessException {
		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		// Editing needs the create-company right or server authentication; either one is enough.
		if (!user.getUserInfo().isCreateCompany() && !user.isServerAuth()) {
			throw new LocalizedBusinessException("cannotUpdateCompany", "Uživatel nemá práva k úpravě firmy.");
		}
		// Built from the current info; only the set* fields assigned below carry changes into
		// updateDatabaseInfo.
		DatabaseInfoUpdate update = new DatabaseInfoUpdate(databaseInfo);
		{
			boolean doUpdate = false;
			boolean doUpdateAccess = false;
			
			// A null license group means no change was requested; an equal one is skipped as well.
			if (changes.getLicenseGroup()!=null) {
				OpaqueId originalSkupina = databaseInfo.getLicenseGroup();
				if (!changes.getLicenseGroup().equals(originalSkupina)) {
					// The group lookup is made with the requesting user, so a group that user
					// cannot find is treated as unknown.
					GroupInfo foundGroup = csDatabase.findGroup(changes.getLicenseGroup(), user);
					if (foundGroup!=null) {
						
						// The license check runs before anything is changed, so if it throws,
						// databaseInfo and the update are still untouched.
						checkLicenseLicenseGroupChange(uriInfo, foundGroup);
							
						doUpdate = true;
						databaseInfo.setLicenseGroup(foundGroup.getId());
						update.setLicenseGroup = foundGroup.getId();
						// Access is rebuilt only when the company leaves a non-default group;
						// moving from the default group changes just the info record.
						if (!csDatabase.isDefaultGroup(originalSkupina)) {
							doUpdateAccess = true;
						}
					} else {
						// An unknown group ends the whole edit, even if name or visibility were
						// also supplied, because nothing has been written yet.
						throw new LocalizedBusinessException("licenseGroupNotFound", "Skupina '%p' nebyla nalezena.", changes.getLicenseGroup());
					}
				}
			}
			// getShow returning null means the client sent no visibility, while isShow gives the
			// requested value to compare.
			if (changes.getShow()!=null) {
				if (changes.isShow()!=databaseInfo.getShow()) {
					databaseInfo.setShow(changes.isShow());
					update.setShow = changes.isShow();
					doUpdate = true;
				}
			}
			// A blank or missing name is ignored, so an edit can never clear the company name.
			if (StringUtils.isNotBlank(changes.getName())) {
				if (!changes.getName().equals(databaseInfo.getNazev())) {
					databaseInfo.setNazev(changes.getName());
					update.setNazev = changes.getName();
					doUpdate = true;
				}
			}
			// Nothing is written when no field changed; the access update comes after the info
			// update and uses databaseInfo, which already holds the new group.
			if (doUpdate) {
				csDatabase.updateDatabaseInfo(update);
				if (doUpdateAccess) {
					csDatabase.updateAccessForNewCompanyGroup(databaseInfo);
				}
			}
		}
		// Answers 201 Created with the original request URI whether or not anything changed.
		return Response.created(uriBuilder.getOriginalUri()).build();
	}

	@POST
	public Response editCompanyPost(CompanyInfo companyInfo, @Context SecurityContext securityContext, @Context MyUriBuilder uriBuilder, @Context UriInfo uriInfo) throws WSBusinessException {
		// POST does the same as PUT, for clients that cannot send PUT.
		return editCompany(companyInfo, securityContext, uriBuilder, uriInfo);
	}

	/**
	 * Checks that the target group's license allows one more company and allows the company's
	 * legislation, before the group change is applied.
	 */
	private void checkLicenseLicenseGroupChange(UriInfo uriInfo, GroupInfo foundGroup) throws WSBusinessException {
		CsLicenseHelper licenseHelper = CsLicenseHelper.instance(foundGroup.getId());
		
		// Check single company
		ServerLicenseCompliance.checkLicenseCompanyCountOnNew(foundGroup.getId(), licenseHelper);
		
		// Check legislations
		NastaveniEvidenceResource ner = new NastaveniEvidenceResource();
		// Sets up a settings evidence resource against this company by hand so its current
		// legislation code can be read outside a normal evidence request.
		ner.setup(getUserContext(), EvidenceType.NASTAVENI.getPath(), EvidenceType.NASTAVENI, this, getSecurityContext(), uriInfo);
		RequestArgs args = new RequestArgs(ner.getRequestContext(), "");
		NastaveniEvidence nastaveniEvidence = ner.getEv();
		// The legislation code is checked against the target group's license, with messages in the
		// request's locale.
		licenseHelper.checkLegislation(nastaveniEvidence.getStatLegislativyCode(args), LocaleResolver.getLocale(httpHeaders));
	}
	
	protected Object getEvidence(String evidencePath, @Context UriInfo ui
			, @Context SecurityContext securityContext, @Context Request request, @Context HttpServletRequest httpRequest, @Context HttpServletResponse response
			, @Context HttpHeaders headers, @Context HttpParams httpParams) throws IOException, WSBusinessException  {
		// Access is checked with the last argument true, unlike backup and deletion which pass
		// false.
		TalreTroPrincipal user = (TalreTroPrincipal)securityContext.getUserPrincipal();
		companyManager.checkAccess(user, getCompanyId(), true);
		
		// Named filters are stripped before matching evidence types, so a filtered path triggers
		// the same license checks as the plain evidence path.
		String evidenceName = ApiHelper.stripNamedFilter(evidencePath);
		if (EvidenceType.DASHBOARD_PANEL.matchesPath(evidenceName) || EvidenceType.DASHBOARD_SHARING.matchesPath(evidenceName)) {
			// Dashboard evidences need the dashboard license of the user's license group, not the
			// company's.
			CsLicenseHelper.instance(user.getUserInfo().getLicenseGroup()).checkDashboardAccess();
		}
		
		if (EvidenceType.AUTOMATIZACE.matchesPath(evidenceName) || EvidenceType.AUTOMATIZACE_TYP.matchesPath(evidenceName)) {
			if (!CsLicenseHelper.instance(user.getUserInfo().getLicenseGroup()).getAutomatizaceEvidenceEnabled()) {
				// Automation evidences fail with PaymentRequiredException when the user's license
				// group does not enable them.
				throw new PaymentRequiredException(getBundleAccessor().getMessage("automationEvidenceNeniLicence", "Evidence automatizací nejsou povoleny na licenci."));
			}
		}
		
		// The real accessor is tried first, so a path that both accessors resolve always gives the
		// real evidence.
		Object result = EvidenceResourceAccessor.REAL.get(this, evidencePath, ui, securityContext, request, httpRequest, response, headers, httpParams);
		if (result != null) {
			return result;
		}
		result = EvidenceResourceAccessor.VIRTUAL.get(this, evidencePath, ui, securityContext, request, httpRequest, response, headers, httpParams);
		if (result != null) {
			return result;
		}
		
		// A path matched by neither accessor gives null.
		return null;
	}
	
	@Path("/zaloha")
	@Produces("text/html")
	@GET
	public Response getBackupHtml(@Context HttpParams params) {
		// Emptying the format list here affects every later getSupportedFormats call on this
		// instance, including the rendered template.
		supportedFormats = Collections.emptyList();
		// Only a confirm parameter of exactly "1" shows the second step; any other value or a
		// missing one shows the first page.
		if ("1".equals(params.getFirst("confirm"))) {
			return Response.ok().variant(JerseyConfig.HTML_TEXT_VARIANT)
				.entity(new Viewable("/cz/talretro/net/server/services/"+ getClass().getSimpleName() +"/backup2", this)).build();			
		}
        return Response.ok().variant(JerseyConfig.HTML_TEXT_VARIANT)
			.entity(new Viewable("/cz/talretro/net/server/services/"+ getClass().getSimpleName() +"/backup1", this)).build();
	}
	
	public boolean getHasDashboard() {
		// Asks the license of the company's own group, not the requesting user's.
		return CsLicenseHelper.instance(getCompanyIdCsSkupina()).getDashboardEnabled();
	}
	
	@Path("/app")
	@Produces("text/html")
	@GET
	public Response getFlexibeeApp(@Context HttpParams params) {
        // Renders the concrete subclass's "flexibee" template with this resource as model.
        return Response.ok().variant(JerseyConfig.HTML_TEXT_VARIANT)
			.entity(new Viewable("/cz/talretro/net/server/services/"+ getClass().getSimpleName() +"/flexibee", this)).build();
	}
	
	@Path("/logo/thumbnail")
    @GET
    @Produces("*/*")
    public Object getLogo(
            @Context Request request, 
            @Context UriInfo uriInfo) throws WSBusinessException {
		getUserContext().getCompanyContext().getProjectHelper(getUserContext());
        // Both evidence resources are set up by hand against this company so the settings record
        // and its attachment can be read here.
        AttachmentEvidenceResource ae = new AttachmentEvidenceResource();
        ae.setup(getUserContext(), EvidenceType.PRILOHA.getPath(), EvidenceType.PRILOHA, this, getSecurityContext(), uriInfo);
        NastaveniEvidenceResource ner = new NastaveniEvidenceResource();
        ner.setup(getUserContext(), EvidenceType.NASTAVENI.getPath(), EvidenceType.NASTAVENI, this, getSecurityContext(), uriInfo);
        RequestArgs args = new RequestArgs(ner.getRequestContext(), "");
        // The logo is taken from the current settings record; no current settings, or settings
        // without a logo id, end in NotFoundException.
        WSIdable nastaveni = ner.getEv().getAktualniNastaveni(args);
        if (nastaveni!=null) {
        	Integer id = ner.getEv().logoId(nastaveni.getId(), args);
        	if (id!=null) {
        		// Answers with the thumbnail of the attachment whose id is the logo id, passed as
        		// a string.
        		return Response.ok(ae.getAttachmentThumbnail(id.toString(), null, null, request)).build();
        	}
        }
        throw new NotFoundException();
    }
	
	@Path("/backup")
	@Produces(TALRETRO_BACKUP_CONTENT_TYPE+","+MediaType.APPLICATION_OCTET_STREAM)
	@GET
	public Response getBackup(@Context SecurityContext securityContext, @Context HttpServletResponse response) {
		// Kept outside the try so the finally block can delete the temp file on both success and
		// failure.
		File tempFile = null;
		try {
			TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
			
			// The access check passes false, and the user must also pass
			// adminHelper.canUserBackup, so company access alone does not allow a backup.
			companyManager.checkAccess(user, getCompanyId(), false);
			boolean canUserBackup = adminHelper.canUserBackup(getUserContext());
			if (!canUserBackup) {
				throw new UnauthorizedException("Not sufficient privileges to backup company.");
			}
			
			// The company id is the file suffix, so the temp file name ends with it.
			tempFile = File.createTempFile("talretroBackup", getCompanyId());
			Random rand = new Random();
			// The server version number of the company database is read first and handed to the
			// backup tool with the connection settings.
			int psqlServerVersionNum = databaseManager.getCompanyDatabase().getServerVersionNum(getCompanyId());
			// The last argument joins the user name with a random number from 0 to 9998, e.g. user
			// "admin" and 421 give "admin421".
			WSPostgreBackup backup = new WSPostgreBackup(tempFile, getCompanyId(), databaseManager.getDbConnConfig(),psqlServerVersionNum, user.getName() + rand.nextInt(9999));
			backup.backupDatabase();
			Calendar cal = Calendar.getInstance();
			// The download name is the company id, then "-", then the current date as yyyy-MM-dd,
			// then "-", then the time as HHmm, then ".talretro-backup", all in the server's
			// default time zone.
			response.setHeader("Content-Disposition", "attachment; filename=\"" + getCompanyId() + MessageFormat.format("-{0,date,yyyy-MM-dd}-{1,time,HHmm}.talretro-backup", cal.getTime(), cal.getTime()) + "\"");
			response.setContentType(TALRETRO_BACKUP_CONTENT_TYPE);
			// The length is taken from the finished temp file, before any byte is streamed.
			response.addHeader("Content-Length", Long.toString(tempFile.length()));

			// The file is copied to the servlet response in chunks of up to 4000 bytes until read
			// returns -1 at end of file; the input stream is closed in the inner finally.
			InputStream in = new FileInputStream(tempFile);
			OutputStream out = response.getOutputStream();
			try {
				byte buf[] = new byte[4000];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				in.close();
			}
		} catch (IOException exc) {
			LOG.error("IOException error", exc);
			throw new RuntimeException(exc);
		} catch (RuntimeException e) {
			LOG.error("Runtime error while backing up the database:", e);
			throw e;
		} finally {
			if (tempFile != null) {
				tempFile.delete();
			}
		}

		// The body has already been written straight to the servlet response, so no entity is
		// returned.
		return null;
	}

	/**
	 * The default list passes all=false, the same list used by getEvidenceList and getWebDavList.
	 */
	protected Collection<EvidenceDescriptor> getEvidenceListInternal() {
		return getEvidenceListInternal(false);
	}
	
	/**
	 * Asks the company context for a descriptor for every EvidenceType in enum order, skipping
	 * types that give null, so the list follows enum order without gaps.
	 */
	protected Collection<EvidenceDescriptor> getEvidenceListInternal(boolean all) {
		CompanyContext companyCtx = getUserContext().getCompanyContext();
		List<EvidenceDescriptor> evidenceDescriptors = new ArrayList<EvidenceDescriptor>();
		for (EvidenceType evidenceType : EvidenceType.values()) {
			EvidenceDescriptor evidenceDesc = companyCtx.getEvidenceDescriptor(getUserContext(), evidenceType, all);
			if (evidenceDesc!=null)
				evidenceDescriptors.add(evidenceDesc);
		}
		return evidenceDescriptors;
	}

	/**
	 * Same pattern for virtual evidence types, with the fourth argument always false here.
	 */
	protected Collection<VirtualEvidenceDescriptor> getVirtualEvidenceListInternal(boolean all) {
		CompanyContext companyCtx = getUserContext().getCompanyContext();
		List<VirtualEvidenceDescriptor> evidenceDescriptors = new ArrayList<VirtualEvidenceDescriptor>();
		for (VirtualEvidenceType evidenceType : VirtualEvidenceType.values()) {
			VirtualEvidenceDescriptor evidenceDesc = companyCtx.getVirtualEvidenceDescriptor(getUserContext(), evidenceType, all, false);
			if (evidenceDesc!=null)
				evidenceDescriptors.add(evidenceDesc);
		}
		return evidenceDescriptors;
	}

	@Path("/all-evidence-list")
	@Produces({MediaType.APPLICATION_XML,MediaType.TEXT_XML,MediaType.APPLICATION_JSON,"text/javascript"})
	@GET
	public EvidenceDescriptors getAllEvidenceList() {
		// Passing true asks for all evidence descriptors, not the default set.
		Collection<EvidenceDescriptor> evidenceDescriptors = getEvidenceListInternal(true);
		return new EvidenceDescriptors(getCompanyId(), getCompanyName(), evidenceDescriptors, this);
	}

	@Path("/evidence-list")
	@Produces({MediaType.APPLICATION_XML,MediaType.TEXT_XML,MediaType.APPLICATION_JSON,"text/javascript"})
	@GET
	public EvidenceDescriptors getEvidenceList() {
		Collection<EvidenceDescriptor> evidenceDescriptors = getEvidenceListInternal();
		return new EvidenceDescriptors(getCompanyId(), getCompanyName(), evidenceDescriptors, this);
	}

	@Path("/evidence-list") 
	@Produces("text/html")
	@GET
	public Response getEvidenceListHtml() {
		// Reuses the XML/JSON list and renders it with the shared EvidenceDescriptors template,
		// not a subclass-specific one.
		EvidenceDescriptors evidenceDescriptors = getEvidenceList();
		return Response.ok().entity(new Viewable("/cz/talretro/net/server/services/data/EvidenceDescriptors/index", evidenceDescriptors)).build();
	}

	
	@Path("/all-virtual-evidence-list")
	@Produces({MediaType.APPLICATION_XML,MediaType.TEXT_XML,MediaType.APPLICATION_JSON,"text/javascript"})
	@GET
	public VirtualEvidenceDescriptors getAllVirtualEvidenceList() {
		// Passing true asks for all virtual descriptors; getVirtualEvidenceList passes false.
		Collection<VirtualEvidenceDescriptor> evidenceDescriptors = getVirtualEvidenceListInternal(true);
		return new VirtualEvidenceDescriptors(getCompanyId(), getCompanyName(), evidenceDescriptors, this);
	}

	@Path("/virtual-evidence-list")  // jen skutecne virtuali
	@Produces({MediaType.APPLICATION_XML,MediaType.TEXT_XML,MediaType.APPLICATION_JSON,"text/javascript"})
	@GET
	public VirtualEvidenceDescriptors getVirtualEvidenceList() {
		Collection<VirtualEvidenceDescriptor> evidenceDescriptors = getVirtualEvidenceListInternal(false);
		return new VirtualEvidenceDescriptors(getCompanyId(), getCompanyName(), evidenceDescriptors, this);
	}
	

	
	/**
	 * Catch-all locator for any single segment; JAX-RS prefers literal paths, so "/backup" or
	 * "/metadata" never reach here and only unknown segments are treated as evidence paths.
	 */
	@SuppressWarnings("unchecked")
	@Path("/{evidence}")
    public Object getEvidenceByPath(@Context UriInfo ui
    		, @Context SecurityContext securityContext, @Context Request request, @Context HttpServletRequest httpRequest, @Context HttpServletResponse response
			, @Context HttpHeaders headers, @Context HttpParams httpParams, @PathParam("evidence") String evidence) throws IOException, WSBusinessException  {
    	return getEvidence(evidence, ui, securityContext, request, httpRequest, response, headers, httpParams);
    }

	/**
	 * Built on the first call from the request locale's language, the principal, the company id
	 * and the detached-check flag; later calls return the same object even if headers differ.
	 */
	@Override public UserContext getUserContext() {
		if (userContext==null) {
			Locale locale = LocaleResolver.getLocale(httpHeaders);
			TalreTroPrincipal user = (TalreTroPrincipal)getSecurityContext().getUserPrincipal();
			userContext = ProcessTemplate.getCompanyContext(companyManager, getCompanyId(), user, locale.getLanguage(),
				isPathIgnoringDetachedCheck());
		}
		return userContext;
	}
	/**
	 * Only a Jersey ContainerRequest gives a path to test; e.g. "/v2/c/demo/backup" and
	 * "/c-all/x/list" give true, "/c/demo/invoice" false, and "/v10/c/demo/backup" false because
	 * the version must be a single digit.
	 */
	private boolean isPathIgnoringDetachedCheck() {
	    if (httpHeaders instanceof ContainerRequest) {
	        String path = ((ContainerRequest)httpHeaders).getRequestUri().getPath();
	        String backupCompanyPath = "^/(v\\d/)?c(-all)?/[^/]+/backup.*"; // ignore check when creating backup
	        String cAllPath = "^/(v\\d/)?c-all/.*"; // ignore check when the path contains /c-all/
	        return path.matches(backupCompanyPath) || path.matches(cAllPath);
	    }
	    return false;
	}

    /**
     * Gives code that only holds this object as a resource access to it under its company-resource
     * type.
     */
    public AbstractCompanyResource getCompanyResource() {
        return this;
    }

	@Override
	public Collection<EvidenceDescriptor> getWebDavList() {
		// The WebDAV listing uses the default evidence list, the same as getEvidenceList.
		return getEvidenceListInternal();
	}

    @PUT
    @Path("/move-db")
	public Response moveCompanyToAnotherDbServerPool(@QueryParam("target") String targetDbServerPool,
			@Context SecurityContext securityContext, @Context UriInfo uriInfo) throws Exception {
		// A missing target fails with a localized message before the mover is looked up; an empty
		// target is not rejected here.
		if (targetDbServerPool == null) {
			String error = getBundleAccessor().getMessage("missingTargetParam", "Chybějící parametr 'target'.");
			throw new WSBusinessException(error);
		}
		// The mover comes from the main container, not this resource's own container.
		DatabaseMover databaseMover = (DatabaseMover) FlexiContainer.getMainComponent(DatabaseMover.class);
		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		databaseMover.move(getCompanyId(), targetDbServerPool, user);
		return Response.ok().build();	
	}
	
	@POST
	@Path("/move-db")
	public Response moveCompanyToAnotherDbServerPoolPost(@QueryParam("target") String targetDbServerPool,
			@Context SecurityContext securityContext, @Context UriInfo uriInfo) throws Exception {
		// POST does the same as PUT.
		return moveCompanyToAnotherDbServerPool(targetDbServerPool, securityContext, uriInfo);
	}
	
	@PUT
	@Path("/move-db-instance")
	public Response moveCompanyToAnotherInstance(@QueryParam("target") String targetInstance,
			@QueryParam("companyId") String companyId, @QueryParam("companyName") String companyName,
			@QueryParam("onSuccess") String mode, @Context SecurityContext securityContext, @Context UriInfo uriInfo) throws Exception {
		if (targetInstance == null) {
			String error = getBundleAccessor().getMessage("missingTargetParam", "Chybějící parametr 'target'.");
			throw new WSBusinessException(error);
		}
		DatabaseMover databaseMover = (DatabaseMover) FlexiContainer.getMainComponent(DatabaseMover.class);
		// The onSuccess value is parsed by the mover, which is also given the parameter name
		// "onSuccess".
		DatabaseMover.MoveMode moveMode = databaseMover.getMoveMode("onSuccess", mode);
		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		// Blank companyId and companyName become null after trimming, so they count as not given.
		databaseMover.move(getCompanyId(), targetInstance, WSStringUtils.trimToNull(companyId), WSStringUtils.trimToNull(companyName), moveMode, user);
		return Response.ok().build();	
	}
	
	@POST
	@Path("/move-db-instance")
	public Response moveCompanyToAnotherInstancePost(@QueryParam("target") String targetInstance,
			@QueryParam("companyId") String companyId, @QueryParam("companyName") String companyName,
			@QueryParam("onSuccess") String mode, @Context SecurityContext securityContext, @Context UriInfo uriInfo) throws Exception {
		// POST does the same as PUT.
		return moveCompanyToAnotherInstance(targetInstance, companyId, companyName, mode, securityContext, uriInfo);
	}
	
	@GET
	@Path("/permissions")
	public Response getPermissions(
			@QueryParam(value = "evidence") String evidence,
			@QueryParam(value = "id") String id
			) throws WSBusinessException {
		// Evidence is required; id may be null and is passed on unchanged.
		if (evidence==null) {
			return Response.status(Response.Status.BAD_REQUEST).entity("Missing 'evidence' parameter.").build();
		}
		
		CompanyContext companyContext = getUserContext().getCompanyContext();
		
		Object response = companyContext.getPermissions(getUserContext(), evidence, id);
		// A null result from the company context means the evidence name is unknown, which is
		// answered as 400 rather than 404.
		if (response==null) {
			return Response.status(Response.Status.BAD_REQUEST).entity(String.format("Unknown evidence '%s' specified.", evidence)).build();
		}
		return Response.ok().entity(response).build();
	}
	
	@GET
	@Path("/all-permissions")
	@Produces({MediaType.APPLICATION_XML,MediaType.TEXT_XML,MediaType.APPLICATION_JSON,"text/javascript"})
	public EvidencePermissions getAllPermissions() throws WSBusinessException {
		UserContext userContext = getUserContext();
		CompanyContext companyContext = userContext.getCompanyContext();
		// A standalone request context provider gives the request context needed to read evidence
		// names and tags outside an evidence request.
		RequestContextProvider requestContextProvider = companyContext.createStandaloneRequestContextProvider();
		RequestArgs requestArgs = new RequestArgs(RequestContextCleaner.getRequestContext(requestContextProvider, userContext));
		List<EvidencePermission> permissionsDescriptors = new ArrayList<EvidencePermission>();
		
		for (EvidenceType evidenceType : EvidenceType.values()) {
			// An evidence type is left out only when the context asks to skip ignored evidences
			// and the type is one of them; in every other case it is listed.
			if (!companyContext.isSkipIgnoredEvidences(userContext) || !CompanyContext.isEvidenceIgnoredInPermissions(evidenceType)) {
				Evidence evidence = companyContext.getEvidence(evidenceType, evidenceType.getPath());
				String evidenceName = evidence.getName(requestArgs);
				String tagName = evidence.getTagName(requestArgs);
				// The cast assumes the company context returns Permissions for every listed
				// evidence path; the id is null, so these are evidence-level permissions.
				Permissions perms = (Permissions) companyContext.getPermissions(getUserContext(), evidenceType.getPath(), null);
				permissionsDescriptors.add(new EvidencePermission(tagName, evidenceName, perms.getPermissions()));
			}
		}
		
		// Virtual evidences are all listed, keyed by their path and with permissions looked up by
		// form id.
		for (VirtualEvidenceType evidenceType : VirtualEvidenceType.values()) {
			VirtualEvidence evidence = companyContext.getVirtualEvidence(evidenceType);
			String evidenceName = evidence.getName(requestArgs.getRequestContext());
			String tagName = evidenceType.getPath();
			Permissions perms = (Permissions) companyContext.getPermissions(getUserContext(), evidence.getFormId());
			permissionsDescriptors.add(new EvidencePermission(tagName, evidenceName, perms.getPermissions()));
		}
		
		// Action evidences come last; their title is the form title of their form id.
		for (ActionEvidenceType evidenceType : ActionEvidenceType.values()) {
			int actionEvidenceFormId = companyContext.getActionEvidenceFormId(evidenceType);
			Permissions perms = (Permissions) companyContext.getPermissions(getUserContext(), actionEvidenceFormId);
			permissionsDescriptors.add(new EvidencePermission(evidenceType.getPath(), companyContext.getFormTitle(actionEvidenceFormId), perms.getPermissions()));
		}
		
		return new EvidencePermissions(permissionsDescriptors);
	}

	@GET
	@Path("/configurable-reports")
	@Produces({MediaType.APPLICATION_XML,MediaType.TEXT_XML,MediaType.APPLICATION_JSON,"text/javascript"})
	public ReportDescriptorsSimple getConfigurableReports() throws Exception {
		UserContext userContext = getUserContext();
		CompanyContext companyContext = userContext.getCompanyContext();
		// Returns every configurable report the user's company context provides, wrapped for XML
		// or JSON output.
		Collection<ReportDescriptorSimple> reports = companyContext.getConfigurableReports(userContext);
		return new ReportDescriptorsSimple(reports);
	}

	@GET
	@Path("/configurable-reports/{reportId}")
	@Produces({MediaType.APPLICATION_XML,MediaType.TEXT_XML,MediaType.APPLICATION_JSON,"text/javascript"})
	public ReportDescriptorsSimple getConfigurableReports(@PathParam("reportId") String reportId) throws Exception {
		UserContext userContext = getUserContext();
		CompanyContext companyContext = userContext.getCompanyContext();
		// Same wrapper, with the list narrowed by report id.
		Collection<ReportDescriptorSimple> reports = companyContext.getConfigurableReports(userContext, reportId);
		return new ReportDescriptorsSimple(reports);
	}

	@GET
	@Path("/configurable-reports/{reportId}/metadata")
	@Produces({MediaType.APPLICATION_JSON,"text/javascript"})
	public String getMetadataForReport(@PathParam("reportId") String reportId) throws Exception {
		UserContext userContext = getUserContext();
		CompanyContext companyContext = userContext.getCompanyContext();
		// The metadata comes back as a ready JSON string and is returned unchanged.
		return companyContext.getMetadataForReport(userContext, reportId);
	}

	@GET
	@Path("/configurable-reports/{reportId}/configuration")
	@Produces({MediaType.APPLICATION_JSON,"text/javascript"})
	public String getConfigurationForReport(@PathParam("reportId") String reportId) throws Exception {
		UserContext userContext = getUserContext();
		CompanyContext companyContext = userContext.getCompanyContext();
		return companyContext.getConfigurationForReport(userContext, reportId);
	}

	@POST
	@Path("/configurable-reports/{reportId}/configuration")
	@Consumes({MediaType.APPLICATION_JSON,"text/javascript"})
	public Response postConfigurationForReport(@PathParam("reportId") String reportId, byte [] data) throws Exception {
		UserContext userContext = getUserContext();
		CompanyContext companyContext = userContext.getCompanyContext();
		// The raw request bytes are passed on unchanged; parsing and validation are left to the
		// company context.
		companyContext.saveConfigurationForReport(userContext, reportId, data);
		return Response.ok().build();
	}

	@PUT
	@Path("/configurable-reports/{reportId}/configuration")
	@Consumes({MediaType.APPLICATION_JSON,"text/javascript"})
	public Response putCofigurationForReport(@PathParam("reportId") String reportId, byte [] data) throws Exception {
		// PUT does the same as POST.
		return postConfigurationForReport(reportId, data);
	}
	
	@GET
	@Path("/configurable-reports/{reportId}/localization")
	@Produces({MediaType.APPLICATION_JSON,"text/javascript"})
	public String getLocalizationForReport(@PathParam("reportId") String reportId) throws Exception {
		UserContext userContext = getUserContext();
		CompanyContext companyContext = userContext.getCompanyContext();
		return companyContext.getLocalizationForReport(userContext, reportId);
	}

	@POST
	@Path("/configurable-reports/{reportId}/localization")
	@Consumes({MediaType.APPLICATION_JSON,"text/javascript"})
	public Response postLocalizationForReport(@PathParam("reportId") String reportId, byte [] data) throws Exception {
		UserContext userContext = getUserContext();
		CompanyContext companyContext = userContext.getCompanyContext();
		// Saves the raw localization bytes under the report id for this user's company context.
		companyContext.saveLocalizationForReport(userContext, reportId, data);
		return Response.ok().build();
	}

	@PUT
	@Path("/configurable-reports/{reportId}/localization")
	@Consumes({MediaType.APPLICATION_JSON,"text/javascript"})
	public Response putLocalizationForReport(@PathParam("reportId") String reportId, byte [] data) throws Exception {
		// PUT does the same as POST.
		return postLocalizationForReport(reportId, data);
	}
	
	public boolean isCompanyAccessBlocked() {
		// Calling this also builds the user context if it does not exist yet.
		return getUserContext().isCompanyAccessBlocked();
	}

	@Path(METADATA_PATH)
	@Produces({MediaType.APPLICATION_XML,MediaType.TEXT_XML,MediaType.APPLICATION_JSON,"text/javascript"})
	@GET
	public Response getMetadata(@Context Request request, @QueryParam(PERMISSIONS_PARAM) boolean permissions,
			@QueryParam(WITH_TRANSLATED_PATH_PARAM) boolean withTranslatedPath,
			@QueryParam(WITH_TRANSLATED_PROPS_PARAM) boolean withTranslatedProps) throws IOException, WSBusinessException, XMLStreamException {
		
		// Negotiates between the JSON and XML variants; an Accept header that allows neither gets
		// the helper's error response.
		Variant responseVariant = request.selectVariant(ImportResultWriter.JSON_OR_XML_VARIANTS);
		if (responseVariant == null) {
			return ImportResultWriter.onlyJsonOrXmlAcceptable();
		}

		ByteArrayOutputStream result = new ByteArrayOutputStream();
		// JSON is written only when the chosen media type equals application/json; any other
		// chosen variant gets the XML writer.
		DataWriter writer = MediaType.APPLICATION_JSON_TYPE.equals(responseVariant.getMediaType())
			? new JSONDataWriter(new OutputStreamWriter(result, StandardCharsets.UTF_8), null)
			: new XMLDataWriter(WSToXml.createXMLStreamWriter(result), null);
		try {
			UserContext userCtx = getUserContext();
			CompanyContext companyCtx = userCtx.getCompanyContext();
			// Absent query parameters arrive as false, so a bare request gives metadata without
			// permissions or translated paths and properties.
			companyCtx.getMetadata(writer, userCtx, permissions, withTranslatedPath, withTranslatedProps);
		} finally {
			// Closing the writer flushes it, so the buffer holds the whole document before it is
			// read below, even when getMetadata throws.
			writer.close();				
		}
		
		// Both writers produce UTF-8 bytes here, so the buffer is decoded as UTF-8 and returned
		// with the chosen variant.
		String entity = new String(result.toByteArray(), StandardCharsets.UTF_8);				
		return Response.ok().entity(entity).variant(responseVariant).build();
	}
}
