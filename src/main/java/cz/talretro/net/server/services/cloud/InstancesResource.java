/*
 * JAX-RS resource that lists registered instances, resolves one by id or host:port, creates new
 * instances with an optional default license, and deletes the registry's current instance along
 * with its companies and users. The three-argument constructor rejects principals without server
 * authorization, and the DELETE handler checks again. Deletion first runs a dry pass over the
 * companies. It continues for real only when that pass succeeds or force is set: companies, then
 * users, then leftover PostgreSQL databases and roles named with the instance id and "$", and
 * finally the registry entry. Each item's outcome is collected as a result rather than aborting
 * the whole run.
 */
package cz.talretro.net.server.services.cloud;

import com.sun.jersey.api.NotFoundException;
import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.api.HostAndPort;
import cz.talretro.api.UnauthorizedException;
import cz.talretro.net.server.DatabaseManager;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.cloud.CouchCompany;
import cz.talretro.net.server.cloud.CouchUser;
import cz.talretro.net.server.cloud.InstanceRegistry;
import cz.talretro.net.server.cloud.MultiplexingCentralServerDatabase;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.CompanyDatabase;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.http.error.CompanyStateException;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.net.server.services.data.CompanyDeleteResult;
import cz.talretro.net.server.services.data.CompanyZurnal;
import cz.talretro.net.server.services.data.DeleteResult;
import cz.talretro.net.server.services.data.InstanceDeleteResult;
import cz.talretro.net.server.services.data.UserDeleteResult;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSServerRTException;
import cz.talretro.util.WSDatabaseUtil;
import cz.talretro.util.jdbc.JdbcException;
import cz.talretro.util.jdbc.JdbcTemplate;
import cz.talretro.util.jdbc.Parameter;
import cz.talretro.util.jdbc.Parameters;
import cz.talretro.util.jdbc.RowMappers;
import cz.talretro.util.jdbc.TxManager;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.license.LicenseData;

import java.net.URI;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.DELETE;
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
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * The class serves as both the resource and its XML form: GET returns the object itself, and JAXB
 * writes each registered instance as an "instance" element through getList.
 */
@ImplicitProduces(MediaType.TEXT_HTML)
@XmlRootElement(name="instances")
public class InstancesResource {
    
    /**
     * Set only by the checking constructor; instanceDelete reads the principal from here rather
     * than from an injected context.
     */
    private SecurityContext securityContext;
    private InstanceRegistry instanceRegistry;
    
    /**
     * A missing registry turns into a 404 for the request URI, and the authorization check runs
     * before any field is assigned, so a rejected caller never gets a usable object.
     */
    public InstancesResource(SecurityContext securityContext, UriInfo uriInfo, InstanceRegistry instanceRegistry) {
        if (instanceRegistry==null) throw new NotFoundException(uriInfo.getRequestUri());
        TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
        checkInstanceMgmt(user);
        this.securityContext = securityContext;
        this.instanceRegistry = instanceRegistry;
    }
    
    /**
     * Leaves both fields null, so handlers that touch the registry or security context work only
     * on objects built by the other constructor.
     */
    public InstancesResource() {
    }
    
    @GET
    public InstancesResource getXML() {
        return this;
    }
    
    @XmlElement(name="instance")
    public Collection<InstanceInfo> getList() {
        return instanceRegistry.getAll();
    }
    
    /**
     * Sub-resource locator. The segment is tried as an instance id first; on a miss it is parsed
     * as host:port, and an instance registered at that address yields a redirect resource for its
     * id instead of the resource itself.
     */
    @Path("/{instanceIdOrAddress}")
    public Object getInstance(@PathParam("instanceIdOrAddress") String instanceIdOrAddress, @Context UriInfo uriInfo, @Context SecurityContext securityContext, @Context MyUriBuilder myUriBuilder) {
        InstanceInfo instanceInfo = instanceRegistry.get(instanceIdOrAddress);
        if (instanceInfo==null) {
            try {
                HostAndPort hostAndPort = HostAndPort.from(instanceIdOrAddress);
                String instanceId = instanceRegistry.findByAddress(hostAndPort);
                if (instanceId!=null) {
                    return new InstanceRedirectResource(instanceId, myUriBuilder);
                }
            } catch (WSBusinessException e) {
                // neni to host:port reference
            }
        }
        // Reached when the id is unknown, the segment is not a valid host:port, or no instance
        // listens at that address.
        if (instanceInfo==null) throw new NotFoundException(uriInfo.getRequestUri());
        return new InstanceResource(securityContext, instanceRegistry, instanceInfo);
    }
    
    /**
     * Builds the InstanceInfo from query parameters, registers it, then creates or updates the
     * central database for the new id. A non-empty request body is taken as the default license
     * and applied to the instance's default group. A WSBusinessException anywhere in this sequence
     * yields 400 with its message; success yields 201.
     */
    @PUT
    public Response createInstance(
            @QueryParam("id") String id,
            @QueryParam("host") Set<String> hosts,
            @QueryParam("port") Set<String> ports,
            @QueryParam("dbServerPool") String dbServerPool,
            @QueryParam("appServerPool") String appServerPool,
            @QueryParam("parentInstance") String parentInstance,
            byte[] defaultLicense,
            @Context SecurityContext securityContext, @Context MyUriBuilder myUriBuilder) {
        TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
        InstanceInfo ii = new InstanceInfo();
        ii.setId(id);
        ii.setHosts(hosts.toArray(new String[hosts.size()]));
        ii.setPorts(ports.toArray(new String[ports.size()]));
        ii.setDbServerPool(dbServerPool);
        ii.setAppServerPool(appServerPool);
        ii.setParentInstace(parentInstance);
        try {
            instanceRegistry.createInstance(ii, user);
            // Requires the central server database to be a MultiplexingCentralServerDatabase; any
            // other implementation fails here with a ClassCastException after the registry entry
            // already exists.
            MultiplexingCentralServerDatabase centralServerDatabase = (MultiplexingCentralServerDatabase) DatabaseManagerFactory.instance().getCentralServerDatabase();
            centralServerDatabase.createAndUpdateCentralDatabaseForInstance(ii.getId());
            if (defaultLicense!=null && defaultLicense.length>0) {
                try {
                    // Makes the following central-database license calls run against the new
                    // instance; the finally clears the key even when licensing throws.
                    CurrentInstanceCompanyKeys.setInstanceId(id);
                    // set default license
                    OpaqueId defaultSkupina = centralServerDatabase.getDefaultGroup();
                    LicenseData licenseData = new LicenseData();
                    licenseData.setLicense(defaultLicense);
                    centralServerDatabase.changeLicense(licenseData, defaultSkupina);
                    CsLicenseHelper.needRefresh(defaultSkupina);
                    centralServerDatabase.refreshWarrantyInfo();
                } finally {
                    CurrentInstanceCompanyKeys.removeInstanceId();
                }
            }
        } catch (WSBusinessException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
        // For id "abc" the Location header is /i/abc, resolved by the builder.
        URI uri = myUriBuilder.fromPath("/i/{id}").build(new Object[] {ii.getId()});
        return Response.created(uri).build();
    }
    
    /**
     * POST alias with the same parameters and behaviour as the PUT.
     */
    @POST
    public Response createInstancePost(
            @QueryParam("id") String id,
            @QueryParam("host") Set<String> hosts,
            @QueryParam("port") Set<String> ports,
            @QueryParam("dbServerPool") String dbServerPool,
            @QueryParam("appServerPool") String appServerPool,
            @QueryParam("parentInstance") String parentInstance,
            byte[] defaultLicense,
            @Context SecurityContext securityContext, @Context MyUriBuilder myUriBuilder) {
        return createInstance(id, hosts, ports, dbServerPool, appServerPool, parentInstance, defaultLicense, securityContext, myUriBuilder);
    }
    
    /**
     * Missing unusedDaysLimit defaults to 1, and missing force or dry-run count as false. Example:
     * a dry pass reports one company with a blocking journal; without force the response is 400
     * with that result and nothing is deleted, while with force the real pass still runs.
     */
    @DELETE
    @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    public Response instanceDelete(@QueryParam("unusedDaysLimit") Integer unusedDaysLimit, @QueryParam("force") Boolean force, @QueryParam("dry-run") Boolean dryRun) {
        TalreTroPrincipal userPrincipal = (TalreTroPrincipal) securityContext.getUserPrincipal();
        checkInstanceMgmt(userPrincipal);
        // The target is the registry's current instance, not anything taken from the path.
        String instanceId = instanceRegistry.getCurrent();
        int daysLimit = unusedDaysLimit != null ? unusedDaysLimit : 1;
        boolean forceDelete = Boolean.TRUE.equals(force);

        // The first pass is always a dry run and only decides whether real deletion may proceed.
        InstanceDeleteResult result = new InstanceDeleteResult(instanceId, deleteAllCompanies(instanceId, daysLimit, forceDelete, true));
        // A dry run reports the planned company and user outcomes with status 200, even if some of
        // them would fail.
        if (Boolean.TRUE.equals(dryRun)) {
            result.addUsersResults(deleteAllUsers(instanceId, true));
            return Response.ok(result).build();
        }
        if (result.isSuccess() || forceDelete) {
            // The real pass replaces the dry-run result. Users are deleted only if every company
            // deletion succeeded, and the registry entry only if the users succeeded too.
            result = new InstanceDeleteResult(instanceId, deleteAllCompanies(instanceId, daysLimit, forceDelete, false));
            if (result.isSuccess()) {
                result.addUsersResults(deleteAllUsers(instanceId, false));
            }
            if (result.isSuccess()) {
                instanceRegistry.deleteInstance(instanceId, userPrincipal);
                return Response.ok(result).build();
            }
        }
        // Any failed item ends in 400 with the collected per-item results.
        return Response.status(Response.Status.BAD_REQUEST).entity(result).build();
    }

    /**
     * Each registered company gets its own transaction on the "postgres" connection source. It
     * counts as deletable when force is set, when it is already marked deleting, or when getZurnal
     * returns null for the days limit; otherwise the returned zurnal is reported as the blocker.
     * Maintenance blocks deletion unless forced. Exceptions become failed results so the loop
     * continues with the next company.
     */
    private List<CompanyDeleteResult> deleteAllCompanies(String instanceId, int unusedDaysLimit, boolean forceDelete, boolean dryRun) {
        DatabaseManager databaseManager = DatabaseManagerFactory.instance();
        ServerDbConnManager serverConnManager = databaseManager.getServerConnManager();
        CompanyDatabase companyDb = databaseManager.getCompanyDatabase();

        List<CompanyDeleteResult> results = new ArrayList<>();
        for (CouchCompany company : instanceRegistry.getCompanies(instanceId)) {
            String dbNazev = company.getDbNazev();
            // The company key stays set for the whole transaction and is removed in the finally
            // even if the transaction throws.
            CurrentInstanceCompanyKeys.setCompanyId(dbNazev);
            try {
                TxManager.onetime(serverConnManager.getConnectionSource("postgres")).doInTransaction(jdbc -> {
                    try {
                        if (!forceDelete && isInMaintenance(company)) {
                            throw new CompanyStateException(dbNazev, DatabaseInfo.DB_STAV.MAINTENANCE);
                        }
                        CompanyZurnal zurnal = forceDelete || company.isDeleting() ? null : companyDb.getZurnal(dbNazev, unusedDaysLimit);
                        if (zurnal == null) {
                            if (!dryRun) {
                                // With force, other backends connected to that database are ended
                                // first so open sessions do not block the removal.
                                if (forceDelete) new WSDatabaseUtil(jdbc.connection).terminateAllBackends(dbNazev);
                                companyDb.deleteAllAboutCompany(jdbc.connection, dbNazev, forceDelete);
                            }
                            // In a dry run the company is reported as a success although nothing
                            // was changed.
                            results.add(new CompanyDeleteResult(true, null, dbNazev, null));
                        }
                        else {
                            results.add(new CompanyDeleteResult(false, null, dbNazev, zurnal));
                        }
                    }
                    catch (Exception e) {
                        String msg = collectExceptionMessage(e);
                        results.add(new CompanyDeleteResult(false, msg, dbNazev, null));
                    }
                });
            }
            finally {
                CurrentInstanceCompanyKeys.removeCompanyId();
            }
        }

        // The leftover-database sweep runs only in real runs and only after every company
        // succeeded; a JDBC failure of the sweep is appended as a result with no name.
        if (!dryRun && allIsSuccess(results)) {
            try {
                deleteInconsistentCompanies(instanceId, serverConnManager, forceDelete, results);
            }
            catch (JdbcException e) {
                results.add(new CompanyDeleteResult(false, collectExceptionMessage(e), null, null));
            }
        }

        return results;
    }

    /**
     * Lists pg_database names that start with the escaped instance id followed by "$". For
     * instance "a_1" the pattern is "a\_1$%", which matches "a_1$x" but not "ab1$x". Each match is
     * dropped; a WSServerRTException is recorded with its cause's message, and the loop moves on.
     */
    private void deleteInconsistentCompanies(String instanceId, ServerDbConnManager serverConnManager, boolean forceDelete, List<CompanyDeleteResult> results) {
        TxManager.onetime(serverConnManager.getConnectionSource("postgres")).doInTransaction(jdbc -> {
            WSDatabaseUtil dbUtil = new WSDatabaseUtil(jdbc.connection);
            JdbcTemplate template = new JdbcTemplate(jdbc.connection);
            List<String> datnames = template.query("select datname from pg_database where datname like ? order by 1;", RowMappers.STRING_ROW_MAPPER, new Parameter[] {Parameters.string(escapeLike(instanceId) + "$%")});
            for (String datname : datnames) {
                try {
                    dbUtil.deleteDatabase(datname, forceDelete);
                    results.add(new CompanyDeleteResult(true, null, datname, null));
                }
                catch (WSServerRTException e) {
                    String causeMsg = e.getCause().getMessage();
                    results.add(new CompanyDeleteResult(false, causeMsg, datname, null));
                }
            }
        });
    }

    /**
     * Each registry user is looked up by app id and deleted on the central server; a dry run only
     * records success. If listing the users itself fails, one failed result with a null id is
     * added.
     */
    private List<UserDeleteResult> deleteAllUsers(String instanceId, boolean dryRun) {
        DatabaseManager databaseManager = DatabaseManagerFactory.instance();
        CentralServerDatabase centralServer = databaseManager.getCentralServerDatabase();

        List<UserDeleteResult> results = new ArrayList<>();
        try {
            for (CouchUser user : instanceRegistry.getUsers(instanceId)) {
                String userId = user.getAppId();
                try {
                    if (!dryRun) centralServer.deleteUserInternal(centralServer.findUser(userId));
                    results.add(new UserDeleteResult(true, null, userId));
                }
                catch (Exception e) {
                    results.add(new UserDeleteResult(false, collectExceptionMessage(e), userId));
                }
            }
        }
        catch (Exception e) {
            results.add(new UserDeleteResult(false, collectExceptionMessage(e), null));
        }

        // As with companies, leftover roles are swept only in real runs where every user result
        // succeeded.
        if (!dryRun && allIsSuccess(results)) {
            try {
                deleteInconsistentUsers(instanceId, databaseManager.getServerConnManager(), results);
            }
            catch (Exception e) {
                results.add(new UserDeleteResult(false, collectExceptionMessage(e), null));
            }
        }

        return results;
    }

    /**
     * Uses the same instance-id-plus-"$" prefix pattern against pg_roles. An SQLException is
     * recorded per role; any other exception propagates to the catch in deleteAllUsers.
     */
    private void deleteInconsistentUsers(String instanceId, ServerDbConnManager serverConnManager, List<UserDeleteResult> results) {
        TxManager.onetime(serverConnManager.getConnectionSource("postgres")).doInTransaction(jdbc -> {
            WSDatabaseUtil dbUtil = new WSDatabaseUtil(jdbc.connection);
            JdbcTemplate template = new JdbcTemplate(jdbc.connection);
            List<String> rolnames = template.query("select rolname from pg_roles where rolname like ? order by rolname;", RowMappers.STRING_ROW_MAPPER, new Parameter[] {Parameters.string(escapeLike(instanceId) + "$%")});
            for (String rolname : rolnames) {
                try {
                    dbUtil.dropRoleIfExists(rolname);
                    results.add(new UserDeleteResult(true, null, rolname));
                }
                catch (SQLException e) {
                    results.add(new UserDeleteResult(false, collectExceptionMessage(e), rolname));
                }
            }
        });
    }

    // escapes LIKE wildcards so the instance id matches only literally
    private static String escapeLike(String value) {
        if (value == null) return null;
        // The backslash is doubled first so the escapes added for % and _ are not escaped again;
        // for example, "a%b" becomes "a\%b".
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Also true for an empty list, so an instance with no companies or users goes straight on to
     * the next step.
     */
    private static boolean allIsSuccess(List<? extends DeleteResult> results) {
        return results.stream().allMatch(DeleteResult::isSuccess);
    }

    /**
     * Compares the company's stored state string with the enum constant's name.
     */
    private static boolean isInMaintenance(CouchCompany company) {
        return DatabaseInfo.DB_STAV.MAINTENANCE.name().equals(company.getStav());
    }

    /**
     * Joins the exception's own message with the root cause of its cause chain, for example
     * "Delete failed: connection refused". When e has no cause, only its own message is used.
     */
    private static String collectExceptionMessage(Exception e) {
        Throwable rootCause = ExceptionUtils.getRootCause(e.getCause());
        return Stream.of(e, rootCause)
                .filter(Objects::nonNull)
                .map(Throwable::getMessage)
                .collect(Collectors.joining(": "));
    }

    /**
     * Throws UnauthorizedException for any principal without server authorization.
     */
    private static void checkInstanceMgmt(TalreTroPrincipal user) {
        if (!user.isServerAuth()) throw new UnauthorizedException("Server authorization is required.");
    }
}
