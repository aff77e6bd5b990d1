/*
 * Serves one registered instance as a JAX-RS sub-resource, built from the caller's security
 * context, the instance registry and that instance's InstanceInfo. It renders itself as XML, turns
 * PUT/POST query parameters into an InstanceUpdate applied through the registry, and clears the
 * connections registered under a group's license. The upgrade endpoint works in three phases:
 * check each listed company's schema and lock outdated ones into maintenance, move the app server
 * pool, then upgrade and re-establish the locked companies. A finally block restores the recorded
 * state of companies it locked but did not upgrade. POST endpoints delegate to their PUT
 * counterparts.
 */
package cz.talretro.net.server.services.cloud;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.api.UnauthorizedException;
import cz.talretro.net.server.DatabaseManager;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.cloud.InstanceRegistry;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.DatabaseInfoUpdate;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.rmi.TalreTroConnectorImpl;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.net.server.services.data.CompanyUpgradeResult;
import cz.talretro.net.server.services.data.InstanceUpgradeResult;
import cz.talretro.net.server.tcp.ConnectionRegistryHolder;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.sql.v.CompanySchemaVersionInfo;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSDatabaseUtil;
import cz.talretro.util.WSUtils;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.GroupInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.license.License;

import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ImplicitProduces("text/html")
@XmlRootElement(name = "instances")
public class InstanceResource {

    private static final Logger LOG = LoggerFactory.getLogger(InstanceResource.class);

    private SecurityContext securityContext;

    private InstanceRegistry instanceRegistry;

    private InstanceInfo instance;

    /**
     * Field-injecting constructor used when the resource is created for a specific instance; the
     * no-arg constructor below exists because JAXB requires one to instantiate the root element.
     */
    public InstanceResource(SecurityContext securityContext, InstanceRegistry instanceRegistry, InstanceInfo instance) {
        this.securityContext = securityContext;
        this.instanceRegistry = instanceRegistry;
        this.instance = instance;
    }

    public InstanceResource() {
    }

    /**
     * Returns the resource itself, so the response body is this object marshalled as an instances
     * root with a single instance element.
     */
    @GET
    public InstanceResource getXML() {
        return this;
    }

    @XmlElement(name = "instance")
    public InstanceInfo getInstance() {
        return instance;
    }

    @PUT
    public Response updateInstance(@QueryParam("add-host") Set<String> addHosts,
                                   @QueryParam("add-port") Set<String> addPorts,
                                   @QueryParam("set-authClass") String setAuthClass,
                                   @QueryParam("set-dbServerPool") String setDbServerPool,
                                   @QueryParam("set-appServerPool") String setAppServerPool,
                                   @QueryParam("parent-instance") String parentInstance,
                                   @QueryParam("blocked") Boolean blocked,
                                   @Context MyUriBuilder myUriBuilder) {
        // Only id and the request's parameters are put into the update; the registry decides what
        // the values mean and whether the user may apply them.
        TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
        InstanceUpdate iu = new InstanceUpdate();
        iu.id = instance.getId();
        iu.addHosts = addHosts;
        iu.addPorts = addPorts;
        iu.setAuthClass = setAuthClass;
        iu.setDbServerPool = setDbServerPool;
        iu.setAppServerPool = setAppServerPool;
        iu.parentInstance = parentInstance;
        iu.blocked = blocked;
        try {
            instanceRegistry.updateInstance(iu, user);
        } catch (WSBusinessException e) {
            // A business rejection from the registry becomes a 400 whose body is the exception
            // message, and nothing else is returned.
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
        // On success the response is 201 Created pointing at /i/{id}, for example /i/abc for
        // instance id abc.
        URI uri = myUriBuilder
                .fromPath("/i/{id}")
                .build(instance.getId());
        return Response.created(uri).build();
    }

    @POST
    public Response updateInstancePost(@QueryParam("add-host") Set<String> addHosts,
                                   @QueryParam("add-port") Set<String> addPorts,
                                   @QueryParam("set-authClass") String setAuthClass,
                                   @QueryParam("set-dbServerPool") String setDbServerPool,
                                   @QueryParam("set-appServerPool") String setAppServerPool,
                                   @QueryParam("parent-instance") String parentInstance,
                                   @QueryParam("blocked") Boolean blocked,
                                   @Context MyUriBuilder myUriBuilder) {
        return updateInstance(addHosts, addPorts, setAuthClass, setDbServerPool, setAppServerPool, parentInstance, blocked, myUriBuilder);
    }

    @PUT
    @Path("/clear-registered-connections")
    public javax.ws.rs.core.Response clearRegisteredConnections(@QueryParam("group") String groupIdStr, @Context UriInfo uriInfo, @Context SecurityContext securityContext) throws VerificatorException {
        // Uses the injected method parameter, not the field, and allows only server-authenticated
        // principals; anyone else gets 403 with no body.
        TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
        if (!user.isServerAuth()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        CentralServerDatabase centralServerDatabase = DatabaseManagerFactory.instance().getCentralServerDatabase();
        OpaqueId groupId;
        // A missing group parameter means the central database's default group; a given string is
        // wrapped as an OpaqueId without validation here.
        if (groupIdStr == null) {
            groupId = centralServerDatabase.getDefaultGroup();
        }
        else {
            groupId = new OpaqueId(groupIdStr);
        }
        GroupInfo group = centralServerDatabase.findGroup(groupId, user);
        if (group == null) {
            // The message quotes the raw parameter, so when the default group was looked up and
            // not found it reads 'null'.
            return Response.status(Response.Status.BAD_REQUEST).entity("Group '" + groupIdStr + "' doesn't exist").build();
        }
        // Connections are cleared per license, so every connection registered under the group's
        // application license is dropped, not only those of this instance.
        License license = CsLicenseHelper.instance(group.getId()).getApplicationLicense();
        ConnectionRegistryHolder.getInstance().clearForLicense(license.getId());
        return javax.ws.rs.core.Response.ok().build();
    }

    @POST
    @Path("/clear-registered-connections")
    public Response clearRegisteredConnectionsPost(@QueryParam("group") String groupIdStr, @Context UriInfo uriInfo, @Context SecurityContext securityContext) throws VerificatorException {
        return clearRegisteredConnections(groupIdStr, uriInfo, securityContext);
    }

    /**
     * Upgrade all companies of the given instance in maintenance mode.
     *
     * Companies whose DB schema is not up to date are locked (set to maintenance) and backends with running TX
     * are terminated. If the app server pool of the current instance differs, it is set on this instance.
     * The locked companies are then upgraded and set back to established. If the app server pool was changed
     * but no company could be upgraded, the change is reverted and all locked companies get their previous state back.
     *
     * @param skipTermination If true, do not terminate backends with running TX in the company DBs.
     */
    @POST
    @Path("/upgrade")
    @Produces({ "application/json", "application/xml" })
    public javax.ws.rs.core.Response instanceUpgrade(@QueryParam("skipTermination") Boolean skipTermination) throws WSBusinessException {
        // Only instance admins may upgrade; others get UnauthorizedException rather than a
        // response status.
        TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
        if (!user.isInstanceAdmin()) {
            throw new UnauthorizedException();
        }
        InstanceInfo currentInstance = instanceRegistry.get(instanceRegistry.getCurrent());
        // The target pool comes from the instance this server runs as, and the old pool from the
        // instance being upgraded; they differ when the upgraded instance is moving to this
        // server's pool.
        String newAppServerPool = currentInstance.getAppServerPool();
        String oldAppServerPool = getInstance().getAppServerPool();
        CurrentInstanceCompanyKeys.setInstanceId(getInstance().getId());
        DatabaseManager databaseManager = FlexiContainer.getMainComponent(DatabaseManager.class);
        Collection<DatabaseInfo> dis = databaseManager.listServersAll(user);
        // Maps each locked company to the state it had before locking; insertion order keeps
        // upgrades and unlocks in listing order.
        LinkedHashMap<DatabaseInfo, DatabaseInfo.DB_STAV> disUpdate = new LinkedHashMap<>();
        ServerDbConnManager dbConnManager = FlexiContainer.getMainComponent(ServerDbConnManager.class);
        CentralServerDatabase csDatabase = FlexiContainer.getMainComponent(CentralServerDatabase.class);
        StopWatch sw = new StopWatch();

        sw.start();
        InstanceUpdate iu = new InstanceUpdate();
        iu.id = getInstance().getId();

        List<CompanyUpgradeResult> errors = new ArrayList<>();
        List<CompanyUpgradeResult> skipped = new ArrayList<>();
        // Names of companies whose upgrade was started; the final unlock skips these so upgraded
        // companies stay established and failed ones stay in maintenance.
        Set<String> upgradeAttempted = new HashSet<>();
        boolean instanceUpdated = false;
        // Two separate flags: versionCheckFailed is set by any failed company check,
        // versionCheckPassed by any successful one, and both can end up true.
        boolean versionCheckFailed = false;
        boolean versionCheckPassed = false;
        int companiesUpdated = 0;

        try {
            try {
                // If a VerificatorException leaves this block, the remaining companies are not
                // checked and one error without a company is recorded.
                csDatabase.isWarrantyExpired(true);
                for (DatabaseInfo di : dis) {
                    if (di.isDeleting()) {
                        LOG.info("Company '{}' skipped by instance upgrade: {}.", di.getDbNazev(), CompanyUpgradeResult.SkipReason.DELETING);
                        skipped.add(new CompanyUpgradeResult(di, CompanyUpgradeResult.SkipReason.DELETING));
                        continue;
                    }
                    // Companies still being established are ignored entirely, neither checked nor
                    // reported as skipped.
                    if (DatabaseInfo.DB_STAV.ESTABLISHING == di.getStavEnum()) {
                        continue;
                    }
                    CurrentInstanceCompanyKeys.setCompanyId(di.getDbNazev());
                    try {
                        boolean currentNewest = isCurrentNewest(dbConnManager, di);
                        versionCheckPassed = true;
                        if (currentNewest) {
                            LOG.info("DB scheme for company '{}' is up to date.", di.getDbNazev());
                            // Up-to-date companies are not locked; their pool is closed because
                            // the version check just opened it.
                            dbConnManager.closeForCompany(di.getDbNazev());
                        } else {
                            DatabaseInfoUpdate lock = DatabaseInfoUpdate.stav(di, DatabaseInfo.DB_STAV.MAINTENANCE);
                            // The expected state is the one just read, and the map entry below is
                            // written before the in-memory state changes, so the original state is
                            // what gets restored later.
                            lock.expectedStav = di.getStavEnum();
                            csDatabase.updateDatabaseInfo(lock);
                            disUpdate.put(di, di.getStavEnum());
                            di.setStavEnum(DatabaseInfo.DB_STAV.MAINTENANCE);  // reflect state change in memory
                            if (!Boolean.TRUE.equals(skipTermination)) {
                                // A failure while obtaining the connection here lands in the catch
                                // below after the lock, so the company stays in the map and is
                                // still upgraded, while versionCheckFailed is set.
                                tryToTerminateBackends(dbConnManager, di);
                            }
                        }
                    } catch (Exception e) {
                        String msg = messageWithRootCause(e);
                        LOG.error("DB scheme check of company '{}' failed: {}", di.getDbNazev(), msg, e);
                        errors.add(new CompanyUpgradeResult(di, msg));
                        versionCheckFailed = true;
                        closeForCompanyQuietly(dbConnManager, di);
                    } finally {
                        CurrentInstanceCompanyKeys.removeCompanyId();
                    }
                }
            } catch (VerificatorException e) {
                errors.add(new CompanyUpgradeResult(e.getMessage()));
            }
            // The pool moves when it differs and at least one check passed or none failed; with no
            // companies at all it also moves, while if every check failed it stays.
            if (!oldAppServerPool.equals(newAppServerPool) && (versionCheckPassed || !versionCheckFailed)) {
                iu.setAppServerPool = newAppServerPool;
                // A WSBusinessException here skips the upgrade loop, and the finally block then
                // restores every locked company before the exception propagates.
                instanceRegistry.updateInstance(iu, user);
                instanceUpdated = true;
            }
            for (DatabaseInfo di : disUpdate.keySet()) {
                upgradeAttempted.add(di.getDbNazev());
                CurrentInstanceCompanyKeys.setCompanyId(di.getDbNazev());
                try {
                    // The company is marked attempted before this call, so a failed upgrade leaves
                    // it in maintenance instead of being restored by the finally block.
                    TalreTroConnectorImpl.getInstance().updateDatabaseInternal(di, null);
                    DatabaseInfoUpdate established = DatabaseInfoUpdate.stav(di, DatabaseInfo.DB_STAV.ESTABLISHED);
                    // Re-establishing expects the company still to be in maintenance, the state
                    // this method put it in.
                    established.expectedStav = DatabaseInfo.DB_STAV.MAINTENANCE;
                    csDatabase.updateDatabaseInfo(established);
                    di.setStavEnum(DatabaseInfo.DB_STAV.ESTABLISHED);  // reflect state change in memory
                    companiesUpdated++;
                } catch (Exception e) {
                    String msg = messageWithRootCause(e);
                    LOG.error("Company '{}' upgrade failed: {}", di.getDbNazev(), msg, e);
                    errors.add(new CompanyUpgradeResult(di, msg));
                } finally {
                    try {
                        // The company's pool is always closed after its upgrade, and the nested
                        // finally clears the company key even if closing throws.
                        dbConnManager.closeForCompany(di.getDbNazev());
                    } finally {
                        CurrentInstanceCompanyKeys.removeCompanyId();
                    }
                }
            }
        } finally {
            // Revert only when the pool was actually changed, companies were locked, and none of
            // them was upgraded; for example two locked companies both failing restores the old
            // pool and both original states.
            if (instanceUpdated && companiesUpdated == 0 && !disUpdate.isEmpty()) {
                // no company was upgraded - revert appserver pool change
                iu.setAppServerPool = oldAppServerPool;
                instanceRegistry.updateInstance(iu, user);
                // restore the previous state of all locked companies
                unlockCompanies(csDatabase, disUpdate, Collections.emptySet());
            }
            else {
                // restore the previous state of locked companies whose upgrade was not attempted
                unlockCompanies(csDatabase, disUpdate, upgradeAttempted);
            }
        }
        // Success needs every locked company upgraded and no check failure; with 3 locked and 2
        // upgraded it is false, and with nothing locked and no failures it is true.
        boolean success = companiesUpdated == disUpdate.size() && !versionCheckFailed;
        // setAppServerPool holds the old pool after a revert, null when the pool never changed,
        // and the new pool otherwise.
        InstanceUpgradeResult result = new InstanceUpgradeResult(iu.id, success, iu.setAppServerPool, oldAppServerPool, sw.getTime(), WSUtils.nullIfEmpty(errors));
        result.setSkipped(WSUtils.nullIfEmpty(skipped));
        return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.OK).entity(result).build();
    }

    /**
     * Restores each company's recorded state, skipping names in the given set; a failure on one
     * company is logged and the loop continues with the rest.
     */
    private void unlockCompanies(CentralServerDatabase csDatabase, Map<DatabaseInfo, DatabaseInfo.DB_STAV> states, Set<String> skipped) {
        for (Map.Entry<DatabaseInfo, DatabaseInfo.DB_STAV> entry : states.entrySet()) {
            DatabaseInfo di = entry.getKey();
            if (skipped.contains(di.getDbNazev())) {
                continue;
            }
            try {
                DatabaseInfoUpdate unlock = DatabaseInfoUpdate.stav(di, entry.getValue());
                // The restore expects maintenance, matching the lock applied during the upgrade.
                unlock.expectedStav = DatabaseInfo.DB_STAV.MAINTENANCE;
                csDatabase.updateDatabaseInfo(unlock);
                di.setStavEnum(entry.getValue());
            } catch (Exception e) {
                LOG.error("Unlocking of company '{}' failed: {}", di.getDbNazev(), e.getMessage(), e);
            }
        }
    }

    /**
     * Adds the root cause of e's cause on a second line, for example "Upgrade
     * failed\nPSQLException"; when e has no cause the result is just e's own text.
     */
    private String messageWithRootCause(Exception e) {
        Throwable rootCause = ExceptionUtils.getRootCause(e.getCause());
        return messageOrType(e) + (rootCause != null ? "\n" + messageOrType(rootCause) : "");
    }

    /**
     * Falls back to the simple class name when the message is null or empty.
     */
    private static String messageOrType(Throwable t) {
        return StringUtils.defaultIfEmpty(t.getMessage(), t.getClass().getSimpleName());
    }

    /**
     * The connection is closed before returning; any SQLException in the block, including on
     * close, becomes an IllegalStateException that the caller's per-company catch records as a
     * check error.
     */
    private boolean isCurrentNewest(ServerDbConnManager dbConnManager, DatabaseInfo di) {
        try(Connection connection = dbConnManager.getJDBCConnection(di.getDbNazev())) {
            CompanySchemaVersionInfo resolver = CompanySchemaVersionInfo.getInstance(connection);
            return resolver.isCurrentVersionNewest();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not close connection!", e);
        }
    }

    private void closeQuietly(Connection firmaConnection) {
        try {
            firmaConnection.close();
        } catch (SQLException e) {
            LOG.warn("Connection close failed.", e);
        }
    }

    private void closeForCompanyQuietly(ServerDbConnManager dbConnManager, DatabaseInfo di) {
        try {
            dbConnManager.closeForCompany(di.getDbNazev());
        } catch (Exception e) {
            LOG.warn("Closing DB pool of company '{}' failed: {}", di.getDbNazev(), e.getMessage());
        }
    }

    /**
     * The connection is closed in all cases, and failures of the termination itself are only
     * logged, so locking and upgrading continue.
     */
    private void tryToTerminateBackends(ServerDbConnManager dbConnManager, DatabaseInfo di) {
        Connection firmaConnection = dbConnManager.getJDBCConnection(di.getDbNazev());
        try {
            WSDatabaseUtil dbUtil = new WSDatabaseUtil(firmaConnection);
            tryToTerminateBackendsWithTx(di, dbUtil);
        } finally {
            closeQuietly(firmaConnection);
        }
    }

    private void tryToTerminateBackendsWithTx(DatabaseInfo di, WSDatabaseUtil dbUtil) {
        try {
            // The count of terminated backends is logged only when it is positive.
            int numTerminated = dbUtil.terminateBackendsWithTx();
            if (numTerminated > 0) {
                LOG.info("{} backend(s) with running TX in DB '{}' terminated.", numTerminated, di.getDbNazev());
            }
        } catch (Exception e) {
            LOG.error(String.format("Termination of backends with running TX in DB '%s' failed: %s", di.getDbNazev(), e.getMessage()), e);
        }
    }
}
