/*
 * Serves the license-group collection at "/g": a plain GET either renders an HTML view or returns
 * the resource itself, whose getList exposes the caller's visible groups with license details and
 * live connection counts. The "/{groupId}" sub-path resolves one group into a GroupResource, PUT
 * and POST create a group (optionally first creating and signing a sublicense through
 * LicenseGroupHelper), and the companies-migration path exports or imports an Excel mapping
 * through helper classes. The fields set by the full constructor are shared by these methods.
 * Group-name validation is also public and static so callers can pass the group being edited.
 */
package cz.talretro.net.server.services;

import com.sun.jersey.api.NotFoundException;
import com.sun.jersey.api.view.ImplicitProduces;
import com.sun.jersey.api.view.Viewable;

import cz.talretro.api.BundleAccessor;
import cz.talretro.api.ConnectionType;
import cz.talretro.api.DataType;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.api.UnauthorizedException;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.net.server.action.OwnUrlable;
import cz.talretro.net.server.cloud.Cloud;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.http.JerseyConfig;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.http.error.LocalizedBusinessException;
import cz.talretro.net.server.http.error.MissingParameterException;
import cz.talretro.net.server.login.UserLoginManager;
import cz.talretro.net.server.services.carddav.WebDavObjHelper;
import cz.talretro.net.server.tcp.ConnectionRegistry;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.WSStringUtils;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.CompanyGroupMigrationResponse;
import cz.talretro.vo.GroupInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.license.License;
import cz.talretro.vo.license.LicenseData;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementace REST služby poskytujicí informace o licenčních skupinách.
 * Cesta '/g'.
 *
 */
@ImplicitProduces(MediaType.TEXT_HTML)
@XmlRootElement(name = "groups")
public class GroupsResource extends AbstractResource<GroupsResource.GroupInfoWebDav> implements Documentable, OwnUrlable {

    private static final Logger LOG = LoggerFactory.getLogger(GroupsResource.class);
    /**
     * Used both as the query parameter name for the group name and as the parameter reported by
     * MissingParameterException when that name is blank.
     */
    public static final String PARAM_NAZEV = "nazev";
    public static final String COMPANIES_MIGRATION_PATH = "/companies-migration";
    /**
     * Created in the constructor with a null second argument; createGroup uses it for the remote
     * sublicense creation and signing calls.
     */
    private LicenseGroupHelper licenseGroupHelper;
    private ServerConfiguration serverConfig;
    private SecurityContext securityContext;
    private BundleAccessor bundleAccessor;
    private ConnectionRegistry connectionRegistry;
    private UserLoginManager loginManager;

    /**
     * Adapts a GroupInfo to the WebDAV listing that getWebDavList returns; getKod and getNazev
     * only read the wrapped group.
     */
    public static class GroupInfoWebDav extends WebDavObjHelper {
        private GroupInfo groupInfo;

        public GroupInfoWebDav(GroupInfo groupInfo) {
            this.groupInfo = groupInfo;
        }

        @Override
        public String getKod() {
            // String concatenation gives the id's toString form, so a null id yields the text
            // "null" rather than an exception.
            return "" + groupInfo.getId();
        }

        @Override
        public String getNazev() {
            return groupInfo.getNazev();
        }

    }

    @Override
    public String getName() {
        return "!!!" + bundleAccessor.getDialogTitle("groups.title");
    }

    @Override
    public String getShortName() {
        return "groups.goBack";
    }

    /**
     * csDatabase is only handed to LicenseGroupHelper and is not kept; createGroup fetches its own
     * database from DatabaseManagerFactory.
     */
    public GroupsResource(ServerConfiguration serverConfig, CentralServerDatabase csDatabase,
                          UserLoginManager userLoginManager,
                          SecurityContext securityContext,
                          BundleAccessor bundleAccessor,
                          ConnectionRegistry connectionRegistry) {
        super(securityContext);
        this.loginManager = userLoginManager;
        this.licenseGroupHelper = new LicenseGroupHelper(serverConfig, null, csDatabase, userLoginManager);
        this.serverConfig = serverConfig;
        this.securityContext = securityContext;
        this.bundleAccessor = bundleAccessor;
        this.connectionRegistry = connectionRegistry;
    }

    /**
     * Leaves every field null; getList, getWebDavList, getGroup's conversion and createGroup read
     * those fields, so they need an instance built by the other constructor.
     */
    public GroupsResource() {
    }

    /**
     * Builds a new mutable list on each call, so callers may modify it without affecting later
     * calls.
     */
    @Override
    public Collection<DataType> getSupportedFormats() {
        return new ArrayList<>(Arrays.asList(DataType.xml, DataType.json));
    }

    public BundleAccessor getBundleAccessor() {
        return bundleAccessor;
    }

    /**
     * Passes this resource as the view's model, so the template can call its getters such as
     * getList and getBundleAccessor.
     */
    @GET
    @Produces(MediaType.TEXT_HTML)
    public Response getHtml() {
        return Response.ok().variant(JerseyConfig.HTML_TEXT_VARIANT).
                entity(new Viewable("/cz/talretro/net/server/services/GroupsResource/index", this)).build();
    }

    @GET
    public GroupsResource getXML() {
        return this;
    }

    /**
     * Serializable view of one group: its id, name and default flag, plus license limits and
     * current connection counts that convertGroupInfo fills in. Every license getter returns null
     * when no license was attached, and both counters stay 0.
     */
    public static class MyGroupInfo implements Serializable {

        private GroupInfo groupInfo;
        private License license;
        private long currentLicenseReaders;
        private long currentLicenseWriters;

        public MyGroupInfo(GroupInfo info) {
            this.groupInfo = info;
        }

        /**
         * Leaves groupInfo null, so getId, getName, isDefault and toString throw until a group is
         * set.
         */
        public MyGroupInfo() {
        }

        public GroupInfo getGroupInfo() {
            return groupInfo;
        }

        @XmlElement
        public OpaqueId getId() {
            return groupInfo.getId();
        }

        @XmlElement
        public String getName() {
            return groupInfo.getNazev();
        }

        @XmlElement
        public boolean isDefault() {
            return groupInfo.isDefault();
        }

        @Override
        public String toString() {
            return groupInfo.getNazev();
        }

        /**
         * license stays null both for groups that have no license and for groups whose license
         * failed to load in convertGroupInfo.
         */
        @XmlElement
        public String getLicenseId() {
            if (license != null) {
                return license.getId();
            } else {
                return null;
            }
        }

        @XmlElement
        public String getLicenseName() {
            if (license != null) {
                return license.getName();
            }
            else {
                return null;
            }
        }

        @XmlElement
        public String getLicenseVariant() {
            if (license != null) {
                return license.getVariant();
            }
            else {
                return null;
            }
        }

        @XmlElement
        public Integer getLicenseSerial() {
            return license != null ? license.getSerial() : null;
        }

        @XmlElement
        public Integer getMaxLicenseNamedUsers() {
            if (license != null) {
                return license.getNamedUsers();
            }
            else {
                return null;
            }
        }

        @XmlElement
        public Integer getMaxLicenseViewers() {
            if (license != null) {
                return license.getViewers();
            }
            else {
                return null;
            }
        }

        @XmlElement
        public Integer getMaxLicenseWriters() {
            if (license != null) {
                return license.getWriters();
            }
            else {
                return null;
            }
        }

        @XmlElement
        public Integer getMaxLicenseCompanies() {
            if (license != null) {
                return license.getCompanies();
            }
            else {
                return null;
            }
        }

        /**
         * Number of RO connections registered under this group's license id at conversion time; it
         * is not updated afterwards.
         */
        @XmlElement
        public long getCurrentLicenseReaders() {
            return currentLicenseReaders;
        }

        @XmlElement
        public long getCurrentLicenseWriters() {
            return currentLicenseWriters;
        }

        /**
         * Returns the same value as getMaxLicenseNamedUsers, exposed under a second element name.
         */
        @XmlElement
        public Integer getNamedUsers() {
            return license != null ? license.getNamedUsers() : null;
        }

        @XmlElement
        public Integer getApiUsers() {
            return license != null ? license.getApiUsers() : null;
        }

    }

    /**
     * Takes the principal from the injected securityContext, lists only the groups
     * DatabaseManagerFactory returns for that user, and converts each one. Each group costs one
     * license load and two registry lookups.
     */
    @XmlElement(name = "group")
    public Collection<MyGroupInfo> getList() {
        final TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
        List<MyGroupInfo> resource = new ArrayList<>();
        for (GroupInfo ginfo : DatabaseManagerFactory.instance().listGroups(user)) {
            resource.add(convertGroupInfo(ginfo));
        }
        return resource;
    }

    /**
     * A VerificatorException while loading the license is logged, and the group is still returned
     * without license fields. Example: if license L has 3 RW and 1 RO connections in
     * connectionRegistry, currentLicenseWriters is 3 and currentLicenseReaders is 1.
     */
    private MyGroupInfo convertGroupInfo(GroupInfo ginfo) {
        MyGroupInfo info = new MyGroupInfo(ginfo);
        try {
            License license = CsLicenseHelper.loadGroupLicense(ginfo.getId());
            if (license != null) {
                info.license = license;
                info.currentLicenseWriters = connectionRegistry.getConnectedApplicationCount(ConnectionType.RW, license.getId());
                info.currentLicenseReaders = connectionRegistry.getConnectedApplicationCount(ConnectionType.RO, license.getId());
            }
        } catch (VerificatorException e) {
            LOG.error("Could not get the application license.", e);
        }
        return info;
    }

    /**
     * Uses the same per-user group listing as getList but wraps each group without loading its
     * license.
     */
    @Override
    public Collection<GroupInfoWebDav> getWebDavList() {
        final Collection<GroupInfoWebDav> groups = new ArrayList<>();
        final TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
        for (GroupInfo groupInfo : DatabaseManagerFactory.instance().listGroups(user)) {
            groups.add(new GroupInfoWebDav(groupInfo));
        }
        return groups;
    }

    /**
     * The injected securityContext parameter shadows the field, so the export uses the request's
     * own context, with messages localized for the request locale.
     */
    @GET
    @Path(COMPANIES_MIGRATION_PATH)
    public Response exportCompaniesMigrationExcel(@Context SecurityContext securityContext,
                                                  @Context Locale locale) throws WSBusinessException {
        CompanyGroupMigrationHelper helper = new CompanyGroupMigrationHelper(bundleAccessor, locale);
        return helper.exportCompaniesMigrationExcel(securityContext);
    }

    /**
     * Has no HTTP method annotation, so Jersey treats it as a sub-resource locator for
     * "/g/{groupId}". A group that is absent or not visible to the user produces a 404 carrying
     * the request URI. A found group is converted with its license data before GroupResource
     * receives it.
     */
    @Path("/{groupId}")
    public GroupResource getGroup(@PathParam("groupId") String groupIdStr, @Context UriInfo uriInfo, @Context SecurityContext securityContext) {
        final TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
        final OpaqueId groupId = groupIdFrom(groupIdStr);
        final GroupInfo groupInfo = DatabaseManagerFactory.instance().findGroup(groupId, user);
        if (groupInfo == null) {
            throw new NotFoundException(uriInfo.getRequestUri());
        }
        else {
            return new GroupResource(serverConfig, securityContext, convertGroupInfo(groupInfo), loginManager);
        }
    }

    /**
     * uriInfo is ignored; the resource always reports "/g".
     */
    @Override
    public URI getOwnURI(UriInfo uriInfo) {
        return UriBuilder.fromPath("/g").buildFromEncoded();
    }

    /**
     * Checks the license-management right first and then the account-office feature. The name is
     * trimmed and validated before any remote call, so a blank or duplicate name fails before a
     * sublicense is created. With a variant, a sublicense is created and signed remotely; without
     * one, cloud deployments restrict who may create. On success the response is 201 with a
     * Location header of "/g/{id}".
     */
    @PUT
    public Response createGroup(@QueryParam(PARAM_NAZEV) String nazev,
                                @QueryParam("variant") String variant,
                                @QueryParam("email") String email,
                                @QueryParam("users") Integer users,
                                @QueryParam("ic") String ic,
                                @QueryParam("ico") String ico,
                                @QueryParam("dry-run") boolean isDryRun,
                                @Context SecurityContext securityContext,
                                @Context MyUriBuilder myUriBuilder) throws WSBusinessException, URISyntaxException, IOException, InterruptedException {
        TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
        checkLicenseMgmt(user);

        checkLicenceGroupFeature(user);

        CentralServerDatabase csDatabase = DatabaseManagerFactory.instance().getCentralServerDatabase();

        // Any non-null variant, even an empty one, selects the sublicense path.
        boolean createLicense = variant != null;
        nazev = WSStringUtils.trim(nazev);
        validateGroupName(nazev, csDatabase);

        // A non-blank "ico" takes precedence over "ic". Example: ic="1", ico="2" gives "2";
        // ic="1", ico=" " keeps "1".
        ic = WSStringUtils.isNotBlank(ico) ? ico : ic;
        LicenseData licenseData = new LicenseData();

        if(createLicense) {
            HttpResponse sublicenseResponse = this.licenseGroupHelper.callCreateSublicense(nazev, variant, email, users, ic, isDryRun, user);
            // Both a dry run and a remote failure return before anything is stored. The remote
            // status and body are passed through unchanged, so a dry run answered with 200 returns
            // 200 and the remote body, and no group is created.
            if (isDryRun || sublicenseResponse.statusCode() != 200) {
                return Response.status(sublicenseResponse.statusCode()).entity(sublicenseResponse.body()).build();
            }
            String newLicenseId;
            try {
                // The body is cast to String and must be a JSON object with a string "licenseId".
                // Non-JSON or a missing key raises JSONException, which is reported as the
                // localized licenseCreationError.
                newLicenseId = new JSONObject((String) sublicenseResponse.body()).getString("licenseId");
            }
            catch (JSONException e) {
                throw new LocalizedBusinessException("licenseCreationError", "Chyba při vytváření licence.");
            }

            HttpResponse signedResponse = this.licenseGroupHelper.callSignLicense(newLicenseId, user);
            if(signedResponse.statusCode() != 200){
                return Response.status(signedResponse.statusCode()).entity(signedResponse.body()).build();
            }

            // The signed license text is stored as its UTF-8 bytes in licenseData, which is
            // attached to the group only after the group is created.
            byte[] signedLicense = ((String) signedResponse.body()).getBytes(StandardCharsets.UTF_8);
            licenseData.setLicense(signedLicense);
        }

        else if (Cloud.isCloud()) {
            // Only reached when no variant was given. On a cloud deployment, only test-cloud users
            // or server-authenticated principals may create a group without a license; others get
            // 401.
            if (!Cloud.isTestCloud(user.getUserInfo()) && !user.isServerAuth()) {
                throw new LocalizedBusinessException(Response.Status.UNAUTHORIZED, "licenseGroupCreationUnauthorized", "Vytváření licenční skupiny není povoleno.");
            }
        }

        GroupInfo gi = new GroupInfo();
        gi.setNazev(nazev);
        gi.setDefault(false);
        // gi.getId() is read after this call, for changeLicense and the Location URI, so the
        // group's id is expected to be set on gi here.
        csDatabase.createOrUpdateGroup(gi, user);
        if (createLicense) {
            // The license is attached only after the group exists, and then the group is marked in
            // CsLicenseHelper to refresh after the stored license changes.
            csDatabase.changeLicense(licenseData, gi.getId());
            CsLicenseHelper.needRefresh(gi.getId());
        }

        URI uri = myUriBuilder.fromPath("/g/{id}").build(gi.getId());
        return Response.created(uri).build();
    }

    /**
     * Passes no current group, so any existing group with this name counts as a duplicate.
     */
    private static void validateGroupName(String nazev, CentralServerDatabase csDatabase) {
        validateGroupName(nazev, csDatabase, null);
    }


    /**
     * A blank name raises MissingParameterException for "nazev". An existing group with the same
     * name is rejected unless its id equals currentGroup's id. Example: renaming group A to its
     * own name passes, while renaming A to group B's name fails. The name is not trimmed here, so
     * callers trim it first.
     */
    public static void validateGroupName(String nazev, CentralServerDatabase csDatabase, GroupInfo currentGroup) {
        if (WSStringUtils.isBlank(nazev)) {
            throw new MissingParameterException(PARAM_NAZEV);
        }
        Optional<GroupInfo> existingGroup = csDatabase.findGroupByName(nazev);
        if (existingGroup.isPresent()) {
            if (currentGroup == null || !currentGroup.getId().equals(existingGroup.get().getId())) {
                throw new LocalizedBusinessException("licenseGroupDuplicatedName", "Skupina se stejným názvem již existuje.");
            }
        }
    }

    /**
     * Delegates to createGroup. Here users is a primitive int, so a missing query parameter
     * arrives as 0, whereas the PUT handler receives null.
     */
    @POST
    public Response createGroupPost(@QueryParam(PARAM_NAZEV) String nazev,
                                    @QueryParam("variant") String variant,
                                    @QueryParam("email") String email,
                                    @QueryParam("users") int users,
                                    @QueryParam("ic") String ic,
                                    @QueryParam("ico") String ico,
                                    @QueryParam("dry-run") boolean isDryRun,
                                    @Context SecurityContext securityContext,
                                    @Context MyUriBuilder myUriBuilder) throws WSBusinessException, URISyntaxException, IOException, InterruptedException {
        return createGroup(nazev, variant, email,users, ic,ico,isDryRun,securityContext,myUriBuilder);
    }


    /**
     * Dereferences user without a null check, so it requires an authenticated principal.
     */
    static void checkLicenseMgmt(TalreTroPrincipal user) {
        if (!user.getUserInfo().isLicenseMgmt()) {
            throw new UnauthorizedException();
        }
    }

    /**
     * A null user skips the feature check, unlike checkLicenseMgmt. Otherwise the account-office
     * feature is checked on the license of the user's own group.
     */
    static void checkLicenceGroupFeature(TalreTroPrincipal user) {
        if (user != null) {
            if (!CsLicenseHelper.instance(user.getUserInfo().getLicenseGroup()).hasFeature("account-office")) {
                throw new UnauthorizedException("Missing license feature: account-office");
            }
        }
    }

    /**
     * Single place where a path or query string is turned into an OpaqueId, shared by getGroup and
     * getGroupForId.
     */
    static OpaqueId groupIdFrom(String groupIdStr) {
        return OpaqueId.fromString(groupIdStr);
    }

   /**
    * Jaké ID zvolit.
    * Z parametru nebo z uživatele načteno z tokenu/přihlášení.
    *
    */
   public static OpaqueId getGroupForId(String skupina,
                                        CentralServerDatabase centralServerDatabase,
                                        TalreTroPrincipal user) {
       // A non-blank parameter is parsed and must name a group visible to the user, otherwise a
       // licenseGroupNotFound error carries the parsed id. A null or blank parameter falls back to
       // the user's own license group without any database lookup.
       OpaqueId groupId;
       if (WSStringUtils.isNotBlank(skupina)) {
           groupId = groupIdFrom(skupina);
           GroupInfo group = centralServerDatabase.findGroup(groupId, user);
           if (group == null) {
               throw new LocalizedBusinessException(
                       "licenseGroupNotFound", "Skupina '%p' nebyla nalezena.",
                       groupId);
           }
       } else {
           groupId = user.getUserInfo().getLicenseGroup();
       }

       return groupId;
   }

    /**
     * Only a success value that is explicitly FALSE yields 400 with the response as its body; TRUE
     * and null both return 200 with the same response.
     */
    @POST
    @Path(COMPANIES_MIGRATION_PATH)
    @Consumes({"application/octet-stream", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"})
    @Produces({"application/json", "application/xml", "text/json", "text/xml"})
    public Response importCompaniesMigrationExcel(InputStream excelData,
                                                  @Context SecurityContext securityContext,
                                                  @Context Locale locale) {
        CompanyGroupMigrationImportHelper helper = new CompanyGroupMigrationImportHelper(bundleAccessor, locale);
        CompanyGroupMigrationResponse response = helper.importCompaniesMigrationExcel(excelData, securityContext);

        if (Boolean.FALSE.equals(response.getSuccess())) {
            return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
        }

        return Response.ok(response).build();
    }

    /**
     * Alternativní endpoint pro případ, že klient používá metodu PUT
     * místo POST při odesílání Excel souboru.
     *
     * @param excelData Excel soubor s mapováním (stejné jako u importCompaniesMigrationExcel)
     * @param securityContext Kontext zabezpečení
     * @param locale Lokalizace pro hlášení
     * @return Výsledek importu (úspěch nebo chyby)
     */
    @PUT
    @Path(COMPANIES_MIGRATION_PATH)
    @Consumes({"application/octet-stream", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"})
    @Produces({"application/json", "application/xml", "text/json", "text/xml"})
    public Response importCompaniesMigrationExcelPut(InputStream excelData,
                                                     @Context SecurityContext securityContext,
                                                     @Context Locale locale) {
        // Delegace na stejnou metodu jako POST
        return importCompaniesMigrationExcel(excelData, securityContext, locale);
    }


}
