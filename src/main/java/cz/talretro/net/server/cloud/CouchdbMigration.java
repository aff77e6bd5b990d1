/*
 * Copies the data of one PgSQL central server into the Couchdb central server, and runs only when
 * the Couchdb side lacks its default documents. go() writes those documents, then runs the copy
 * steps in a fixed order. migrateGroups returns a map from old PgSQL group ids to new Couchdb ids,
 * and the license, company and user steps use it to rewrite group references. The access and
 * precreate steps read PgSQL directly; precreate rows come from a raw SQL query through
 * PRECREATE_INFO_ROW_MAPPER.
 */
package cz.talretro.net.server.cloud;

import cz.talretro.api.CloudConfig;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.server.database.PgsqlCentralServerDatabase;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.net.server.services.cloud.InstanceInfo;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.jdbc.RowMapper;
import cz.talretro.vo.AccessInfo;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.GroupInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.SettingInfo;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.license.LicenseData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for moving data from PgSQL-based central server to Couchdb-based one.
 */
final class CouchdbMigration {
    private static final Logger LOG = LoggerFactory.getLogger(CouchdbMigration.class);
    /**
     * pgsql is the source and couchdb the target for every step; couchdbHolder, changesWatcher and
     * serverConfig are used only by createInstance to build the instance registry.
     */
    private final PgsqlCentralServerDatabase pgsql;
    private final CouchdbCentralServerDatabase couchdb;
    private final CouchdbHolder couchdbHolder;
    private final CouchdbChangesWatcher changesWatcher;
    private final ServerConfiguration serverConfig;

    CouchdbMigration(PgsqlCentralServerDatabase pgsql, CouchdbCentralServerDatabase couchdb,
            CouchdbHolder couchdbHolder, CouchdbChangesWatcher changesWatcher, ServerConfiguration serverConfig) {
        this.pgsql = pgsql;
        this.couchdb = couchdb;
        this.couchdbHolder = couchdbHolder;
        this.changesWatcher = changesWatcher;
        this.serverConfig = serverConfig;
    }

    /**
     * Groups must be copied before licenses, companies and users, because those three steps need
     * the id map that migrateGroups returns. Any exception from a step stops the remaining steps.
     */
    void go() {
        // The default documents are the only guard, so calling this on an instance that already
        // has them just logs a warning. If a step throws after createDefaultDocuments has run, a
        // later call also skips everything.
        if (!couchdb.haveDefaultDocuments()) {
            LOG.info("Will migrate instance '" + couchdb.getInstanceId() + "'");

            couchdb.createDefaultDocuments();

            LOG.info("Creating instance");
            createInstance();
            LOG.info("Migrating certificate");
            migrateCertificate();
            LOG.info("Migrating settings");
            migrateSettings();
            LOG.info("Migrating groups");
            Map<OpaqueId, OpaqueId> groupIdsMapping = migrateGroups();
            LOG.info("Migrating licenses");
            migrateLicenses(groupIdsMapping);
            LOG.info("Migrating companies");
            migrateCompanies(groupIdsMapping);
            LOG.info("Migrating users");
            migrateUsers(groupIdsMapping);
            LOG.info("Migrating users' accesses to companies");
            migrateAccesses();
            LOG.info("Migrating precreated companies");
            migratePrecreates();
            LOG.info("Migration complete, you can NEVER use PgSQL central server again (it will get stale pretty soon)!");
        } else {
            LOG.warn("Instance '" + couchdb.getInstanceId() + "' already exists, skipping migration!");
        }
    }

    /**
     * Builds the pool objects and the registry around the shared couchdbHolder, then registers one
     * instance whose id is the hardcoded instance from the cloud config.
     */
    private void createInstance() {
        CloudConfig cloudConfig = serverConfig.getCloudConfig();

        DbServerPools dbServerPools = new DbServerPools(couchdbHolder, serverConfig);
        AppServerPools appServerPools = new AppServerPools(couchdbHolder, changesWatcher);
        CompanyPools companyPools = new CompanyPools(couchdbHolder);
        InstanceRegistry instanceRegistry = new InstanceRegistry(couchdbHolder, changesWatcher, dbServerPools,
                companyPools, appServerPools);

        InstanceInfo instance = new InstanceInfo();
        instance.setId(cloudConfig.getHardcodedInstance());
        // Configured migrate hosts and ports win; otherwise hosts become the single wildcard "*"
        // and ports the server default port as a string, e.g. default port 8080 gives {"8080"}.
        instance.setHosts(cloudConfig.getMigrateDataHosts() != null
                ? cloudConfig.getMigrateDataHosts() : new String[] {"*"});
        instance.setPorts(cloudConfig.getMigrateDataPorts() != null
                ? cloudConfig.getMigrateDataPorts() : new String[] {"" + serverConfig.getDefaultPort()});
        instance.setDbServerPool(cloudConfig.getMigrateDataDbServerPool());
        instance.setAppServerPool(cloudConfig.getMigrateDataAppServerPool());

        // A user with manageAll and licenseMgmt set is wrapped in a principal and acts as the
        // caller of createInstance.
        UserInfo admin = new UserInfo();
        admin.setId(0);
        admin.setUsername("");
        admin.setManageAll(true);
        admin.setLicenseMgmt(true);
        TalreTroPrincipal adminPrincipal = new TalreTroPrincipal(admin, null, null, true);

        try {
            instanceRegistry.createInstance(instance, adminPrincipal);
        } catch (WSBusinessException e) {
            LOG.error("Failed creating instance: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    private void migrateCertificate() {
        // The certificate bytes go across unchanged in a single read and write.
        byte[] certificate = pgsql.getCertificate(false);
        couchdb.setCertificate(certificate);
    }

    private void migrateSettings() {
        List<SettingInfo> settings = pgsql.listSettings();
        for (SettingInfo setting : settings) {
            couchdb.createOrUpdateSettingInfo(setting);
        }
    }

    /**
     * Returns old PgSQL group id to new Couchdb group id for every listed group, default group
     * included. The principal only has licenseMgmt set.
     */
    private Map<OpaqueId, OpaqueId> migrateGroups() {
        UserInfo adminUser = new UserInfo();
        adminUser.setLicenseMgmt(true);
        TalreTroPrincipal adminPrincipal = new TalreTroPrincipal(adminUser, null, null, false);

        Map<OpaqueId, OpaqueId> idsMapping = new HashMap<OpaqueId, OpaqueId>();

        List<GroupInfo> groups = pgsql.listGroups(adminPrincipal);
        for (GroupInfo group : groups) {
            OpaqueId oldId = group.getId();
            // The id is cleared before saving and then read back from the same object, so the new
            // id comes from whatever createOrUpdateGroup sets on it.
            group.setId(null);

            // The default group is not created again. Its id is read from the group_globals
            // document, and the fetched group replaces the local variable, so the old default id
            // maps to the existing Couchdb default group.
            if (group.isDefault()) {
                // The default group already exists in Couchdb, so fetch it instead of creating a new one.
                CouchGroupGlobals couchGroupGlobals = couchdb.db().get(CouchGroupGlobals.class,
                        couchdb.idPrefix() + "group_globals");
                group = couchdb.findGroup(
                        new OpaqueId(couchGroupGlobals.getDefaultGroupId()), adminPrincipal);
            } else {
                couchdb.createOrUpdateGroup(group, adminPrincipal);
            }

            OpaqueId newId = group.getId();

            idsMapping.put(oldId, newId);
        }

        return idsMapping;
    }

    /**
     * Each mapped group gets its license read under the old id and stored under the new id.
     * HashMap iteration order is unspecified, so the order of these writes is too.
     */
    private void migrateLicenses(Map<OpaqueId, OpaqueId> groupIdsMapping) {
        for (Map.Entry<OpaqueId, OpaqueId> mapping : groupIdsMapping.entrySet()) {
            OpaqueId oldId = mapping.getKey();
            OpaqueId newId = mapping.getValue();

            LicenseData license = pgsql.getLicense(oldId);
            couchdb.changeLicense(license, newId);
        }
    }

    private void migrateCompanies(Map<OpaqueId, OpaqueId> groupIdsMapping) {
        List<DatabaseInfo> companies = pgsql.findDatabaseInfos(false, null, null, null);
        for (DatabaseInfo company : companies) {
            // The license group is translated through the map. An id with no entry, for example
            // one not returned by listGroups, becomes null.
            company.setLicenseGroup(groupIdsMapping.get(company.getLicenseGroup()));
            couchdb.createOrUpdateDatabaseInfo(company);
        }
    }

    private void migrateUsers(Map<OpaqueId, OpaqueId> groupIdsMapping) {
        List<UserInfo> users = pgsql.findUserInfosInternal();
        for (UserInfo user : users) {
            user.setLicenseGroup(groupIdsMapping.get(user.getLicenseGroup()));
            // The password is looked up by username in PgSQL and applied only after the user
            // document has been written, because changeUserPassword receives that same user
            // object.
            String password = pgsql.fetchInternalPassword(user.getUsername());
            couchdb.createOrUpdateUserInternal(user);
            couchdb.changeUserPassword(user, password);
        }
    }

    /**
     * Both lists are read again from PgSQL and every company/user pair is queried, e.g. 10
     * companies and 50 users give 500 lookups. Only pairs that have an access record are copied.
     */
    private void migrateAccesses() {
        List<DatabaseInfo> companies = pgsql.findDatabaseInfos(false, null, null, null);
        List<UserInfo> users = pgsql.findUserInfosInternal();

        for (DatabaseInfo company : companies) {
            for (UserInfo user : users) {
                AccessInfo access = pgsql.findAccessInfo(user, company);
                if (access != null) {
                    couchdb.createOrUpdateAccessInfoInternal(access);
                }
            }
        }
    }

    /**
     * Holds one csprefirma row between the query and its conversion into a CouchPrecreate.
     */
    private static final class PrecreateInfo {
        private OpaqueId id;
        private String dbNazev;
        private int dbVersion;
        private Date lastModify;
        private String legislativa;
        private String stav;
    }

    /**
     * Reads columns by name. The lastmodify timestamp becomes a java.util.Date through its
     * millisecond value.
     */
    private static final RowMapper<PrecreateInfo> PRECREATE_INFO_ROW_MAPPER = new RowMapper<PrecreateInfo>() {
        @Override
        public PrecreateInfo mapRow(ResultSet rs) throws SQLException {
            PrecreateInfo precreate = new PrecreateInfo();
            precreate.id = new OpaqueId(rs.getInt("idcsprefirma"));
            precreate.dbNazev = rs.getString("dbnazev");
            precreate.dbVersion = rs.getInt("dbversion");
            precreate.lastModify = new Date(rs.getTimestamp("lastmodify").getTime());
            precreate.legislativa = rs.getString("legislativa");
            precreate.stav = rs.getString("stav");
            return precreate;
        }
    };

    private void migratePrecreates() {
        // All rows are read inside one transaction before any Couchdb write. Each document then
        // gets a fresh id made of the prefix, "precreate#" and a new UUID, so PgSQL row ids are
        // not reused.
        List<PrecreateInfo> precreates = pgsql.getTxManager().getInTransaction(
                jdbc -> jdbc.query("select * from csprefirma", PRECREATE_INFO_ROW_MAPPER));
        for (PrecreateInfo precreate : precreates) {
            CouchPrecreate couchPrecreate = new CouchPrecreate();
            couchPrecreate.setId(couchdb.idPrefix() + "precreate#" + couchdb.genUuid());
            couchPrecreate.setDbNazev(precreate.dbNazev);
            couchPrecreate.setDbVersion(precreate.dbVersion);
            couchPrecreate.setLastModify(precreate.lastModify);
            couchPrecreate.setLegislativa(precreate.legislativa);
            couchPrecreate.setStav(precreate.stav);
            couchdb.db().create(couchPrecreate);
        }
    }
}
