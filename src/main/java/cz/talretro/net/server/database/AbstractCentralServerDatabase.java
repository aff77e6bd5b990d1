/*
 * Base central server database holding logic common to backends, built on abstract lookups such as
 * findDatabaseInfos and attachUserAccessList. It turns database records into per-user access lists
 * and removes accesses that cross license groups when a user or a company changes group. It caches
 * the default license group once and refreshes CompanyManager after every database-info create or
 * update. A license change runs in a fixed order: store the license, refresh warranty data, then
 * enforce named-user limits.
 */
package cz.talretro.net.server.database;

import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.server.events.DbDataChangesWatcher;
import cz.talretro.net.server.login.UserLoginManager;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.util.FlexiContainer;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.AccessInfo;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.license.LicenseData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public abstract class AbstractCentralServerDatabase implements CentralServerDatabase {
    protected UserLoginManager userLoginManager =
        FlexiContainer.getMainComponentLazy(UserLoginManager.class);

    /**
     * Filled lazily by getDefaultGroup; volatile for its double-checked locking.
     */
    private volatile OpaqueId defaultLicenseGroup;

    /**
     * Throws VerificatorException when trying to change license, but warranty is invalid.
     * {@inheritDoc}
     */
    @Override
    public void changeLicenseAndUpdateDatabase(LicenseData licenseData, OpaqueId idCsSkupina, String currentUser) throws VerificatorException {
        this.changeLicense(licenseData, idCsSkupina);
        // Captured before refreshWarrantyInfo runs, so comparing it afterwards detects a warranty
        // that went from expired to valid, which is the only case that updates the central
        // database record.
        boolean wasExpired = isWarrantyExpired(false);
        CsLicenseHelper.needRefresh(idCsSkupina);
        if (this.isDatabaseSchemaOld() || this.isDefaultGroup(idCsSkupina)) {
            this.refreshWarrantyInfo();
            if (wasExpired && !this.isWarrantyExpired(false)) {
                DatabaseInfo dbInfo = new DatabaseInfo();
                dbInfo.setDbNazev(CentralServerDatabase.CENTRAL_DB_NAME);
                this.updateCentralServerDatabase(dbInfo);
            }
        }
        //kontrola poctu jmenych uzivatelu podle novych limitu
        userLoginManager.limitNamedUsers(idCsSkupina, currentUser);
    }

    @Override
    public void setCertificate(boolean global, byte[] cert) {
        // The global flag is ignored; every certificate goes through the single-argument setter.
        setCertificate(cert);
    }

    @Override
    public Map<String, List<AccessInfo>> listAccessInfo() {
        // A null user means no filtering, giving every user's accesses keyed by username.
        return listUserAccessInfo(null);
    }

    @Override
    public List<AccessInfo> listAccessInfo(UserInfo userInfo) {
        // userInfo must not be null here; a user with no accesses gets a new empty list.
        return listUserAccessInfo(userInfo).getOrDefault(userInfo.getUsername(), new ArrayList<>());
    }

    /**
     * With a user, every database found for that user is attributed to that username alone,
     * without consulting hasAccess. With null, users come from each database's hasAccess set:
     * databases A {x,y} and B {y} give x:[A], y:[A,B], with keys in first-seen order.
     */
    private Map<String, List<AccessInfo>> listUserAccessInfo(UserInfo userInfo) {
        LOG.debug("listUserAccessInfo(userInfo={})", userInfo);
        // doplneni databazi o uzivatele (jen ty co jich maji mit)
        final Optional<Set<String>> singleUser = Optional.ofNullable(userInfo)
                .map(UserInfo::getUsername)
                .map(Collections::singleton);

        final List<DatabaseInfo> dbInfoList = findDatabaseInfos(userInfo != null, null, null, userInfo);
        // Must run before getHasAccess is read below, since it fills that set.
        attachUserAccessList(dbInfoList);

        final Map<String, List<AccessInfo>> map = new LinkedHashMap<>();
        for (DatabaseInfo dbi : dbInfoList) {
            final Set<String> hasAccess = singleUser.orElse(dbi.getHasAccess());

            for (String username : hasAccess) {
                AccessInfo ai = new AccessInfo();
                ai.setUzivatel(username);
                ai.setDbNazev(dbi.getDbNazev());
                ai.setNazev(dbi.getNazev());
                ai.setShow(dbi.getShow());
                ai.setStavEnum(dbi.getStavEnum());

                map.computeIfAbsent(username, k -> new ArrayList<>())
                        .add(ai);
            }
        }

        return map;
    }

    protected abstract void attachUserAccessList(List<DatabaseInfo> dbInfos);

    @Override
    public void updateAccessForNewGroup(UserInfo userInfo) {
        // Default-group users may access all groups, so none of their accesses are removed.
        if (isUserInDefaultGroup(userInfo)) {
            return;
        }

        final OpaqueId userGroup = userInfo.getLicenseGroup();

        // naskladam si databaze pro smazani na jeden potencialni iterator vcelku
        List<String> accessesForRemoval = new ArrayList<>();
        List<DatabaseInfo> databaseInfos = findDatabaseInfos(false, null, null, null);
        attachUserAccessList(databaseInfos);

        for (DatabaseInfo dbInfo : databaseInfos) {
            // Objects.equals lets a null license group on either side compare without an
            // exception.
            if (dbInfo.getHasAccess().contains(userInfo.getUsername()) && !Objects.equals(dbInfo.getLicenseGroup(), userGroup)) {
                accessesForRemoval.add(dbInfo.getDbNazev());
            }
        }

        accessesForRemoval.forEach((dbName) -> deleteAccessInternal(userInfo, dbName));
    }

    @Override
    public final OpaqueId getDefaultGroup() {
        // getDefaultGroupImpl runs once per instance unless it returns null, in which case the
        // next call tries again.
        if (defaultLicenseGroup == null) {
            synchronized (this) {
                if (defaultLicenseGroup == null) {
                    defaultLicenseGroup = getDefaultGroupImpl();
                }
            }
        }
        return defaultLicenseGroup;
    }

    protected abstract OpaqueId getDefaultGroupImpl();

    @Override
    public void disableCompanyWatching(String companyId) {
        final ServerConfiguration serverConfiguration =
            FlexiContainer.getMainComponent(ServerConfiguration.class);
        // Only a non-cloud configuration removes the company from the local changes watcher; the
        // watching flag is cleared either way.
        if (!serverConfiguration.isCloudConfig()) {
            final DbDataChangesWatcher changesWatcher =
                FlexiContainer.getMainComponent(DbDataChangesWatcher.class);
            changesWatcher.remove(getInstanceId(), companyId);
        }
        setWatchingChanges(companyId, false);
    }

    @Override
    public void updateAccessForNewCompanyGroup(DatabaseInfo databaseInfo) {

        Set<UserInfo> usersToRemoveAccess = new HashSet<>();
        for (AccessInfo access : this.listAccessInfo(databaseInfo)) {
            UserInfo user = this.findUser(access.getUzivatel());
            OpaqueId userGroup = user.getLicenseGroup();
            // A user keeps access when in the database's group or in the default group; the Set
            // removes each other user only once.
            if (!databaseInfo.getLicenseGroup().equals(userGroup) && !this.isDefaultGroup(userGroup)) {
                usersToRemoveAccess.add(user);
            }
        }
        for (UserInfo user : usersToRemoveAccess) {
            deleteAccessInternal(user, databaseInfo.getDbNazev());
        }
    }

    @Override
    public final void createDatabaseInfo(DatabaseInfo databaseInfo) {
        // Final, so every subclass's creation is followed by the CompanyManager refresh.
        createDatabaseInfoImpl(databaseInfo);
        CompanyManager.instance().refreshDatabaseInfo(databaseInfo, this.getInstanceId());
    }

    @Override
    public final DatabaseInfo updateDatabaseInfo(DatabaseInfoUpdate update) {
        DatabaseInfo updated = updateDatabaseInfoImpl(update);
        // Refreshes with the returned, updated info rather than the update request.
        CompanyManager.instance().refreshDatabaseInfo(updated, this.getInstanceId());
        return updated;
    }

    protected abstract void createDatabaseInfoImpl(DatabaseInfo databaseInfo);

    protected abstract DatabaseInfo updateDatabaseInfoImpl(DatabaseInfoUpdate update);
}
