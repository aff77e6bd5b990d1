/*
 * Creates a new company on request. create checks the name parameter, the caller's create-company
 * privilege and the license group's company quota. It then runs doCreate in one transaction on the
 * "postgres" connection source. doCreate picks a unique company id from the name, resolves the
 * country and organization type from the request, creates the database record, grants the caller
 * admin access and initializes settings, users and optional demo data. It then moves the record
 * from ESTABLISHING to ESTABLISHED and returns the company's URI, and if anything fails before
 * that status update, a finally block deletes what was created.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.AdminHelper;
import cz.talretro.api.BundleAccessor;
import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.api.UnauthorizedException;
import cz.talretro.net.connector.CreateCompanyInfo;
import cz.talretro.net.server.DatabaseManager;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.CompanyDatabase;
import cz.talretro.net.server.database.DatabaseInfoUpdate;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.http.HttpParams;
import cz.talretro.net.server.http.LocaleResolver;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.http.error.LocalizedBusinessException;
import cz.talretro.net.server.http.error.MissingParameterException;
import cz.talretro.net.server.http.error.UnsupportedParameterValueException;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.ServerLicenseCompliance;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSServerException;
import cz.talretro.service.WSServerRTException;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.jdbc.JdbcTemplate;
import cz.talretro.util.jdbc.TxManager;
import cz.talretro.vo.AccessInfo;
import cz.talretro.vo.CompanyInfo;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.StatInfo;
import cz.talretro.vo.TypOrgInfo;
import cz.talretro.vo.UserInfo;

import java.net.URI;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collaborators are all passed to the constructor and are final; create keeps no state between
 * calls and works only from its arguments and the security context.
 */
public class CompanyCreator {
    private static final Logger LOG = LoggerFactory.getLogger(CompanyCreator.class);

    private final DatabaseManager databaseManager;
    private final CompanyManager companyManager;
    private final AdminHelper adminHelper;
    private final SecurityContext securityContext;
    private final CompanyDatabase companyDatabase;
    private final ServerDbConnManager dbConnManager;
    private final CentralServerDatabase csDatabase;
    private final BundleAccessor bundleAccessor;

    public CompanyCreator(final DatabaseManager databaseManager, final CompanyManager companyManager,
            final AdminHelper adminHelper, final SecurityContext securityContext,
            final CompanyDatabase companyDatabase, final ServerDbConnManager dbConnManager,
            final CentralServerDatabase csDatabase, final BundleAccessor bundleAccessor) {
        this.databaseManager = databaseManager;
        this.companyManager = companyManager;
        this.adminHelper = adminHelper;
        this.securityContext = securityContext;
        this.companyDatabase = companyDatabase;
        this.dbConnManager = dbConnManager;
        this.csDatabase = csDatabase;
        this.bundleAccessor = bundleAccessor;
    }

    public URI create(final HttpParams httpParams, final MyUriBuilder myUriBuilder,
            final HttpHeaders httpHeaders) {
        // The principal must be a TalreTroPrincipal, because the cast is unchecked and its user
        // info is read below.
        TalreTroPrincipal user = (TalreTroPrincipal) this.securityContext.getUserPrincipal();
        String name = httpParams.getFirst("name");
        // A missing and an empty name are both rejected; ic and vatid are optional and may stay
        // null all the way into CompanyInfo.
        if (name == null || name.isEmpty()) {
            throw new MissingParameterException("name");
        }
        final String ic = httpParams.getFirst("ic");
        final String vatId = httpParams.getFirst("vatid");

        final UserInfo u = user.getUserInfo();
        if (!u.isCreateCompany()) {
            throw new LocalizedBusinessException(Response.Status.FORBIDDEN, "novaFirmaNotSufficientPrivileges", "Not sufficient privileges to create company.");
        }
        final String skupina = httpParams.getFirst("licenseGroup");
        // The licenseGroup parameter is resolved against the central database for this user; the
        // resulting id drives both license checks here and the createDatabase call later.
        final OpaqueId groupId = GroupsResource.getGroupForId(skupina, this.csDatabase, user);
        final CsLicenseHelper licenseHelper = CsLicenseHelper.instance(groupId);
        try {
            ServerLicenseCompliance.checkLicenseCompanyCountOnNew(groupId, licenseHelper);
        } catch (WSBusinessException e) {
            // A license quota failure is rethrown as UnauthorizedException with the same message,
            // so nothing is created once the group is full.
            throw new UnauthorizedException(e.getMessage(), e);
        }

        // getInTransaction returns doCreate's URI, so every database step in doCreate, including
        // the rollback deletion, uses this one transaction's connection.
        return TxManager.onetime(this.dbConnManager.getConnectionSource("postgres"))
                .getInTransaction(jdbc -> doCreate(jdbc, groupId, user, myUriBuilder, httpParams,
                        httpHeaders, name, ic, vatId));

    }

    private URI doCreate(JdbcTemplate jdbc, OpaqueId groupId, TalreTroPrincipal user, MyUriBuilder myUriBuilder,
                         HttpParams httpParams, HttpHeaders httpHeaders, String name,
                         String ic, String vatId) {
        try {
            // The id comes from the machine form of the name, passed through getUniqueCompanyName;
            // this id is what later appears in the returned /c/{companyId} URI.
            final String companyId = this.companyDatabase.getUniqueCompanyName(jdbc.connection, WSStringUtils.machineName(name));

            // The check runs before anything is created, so throwing here needs no cleanup; the
            // deleting finally block is not yet entered.
            if (this.databaseManager.getDatabaseInfo(user, companyId, false, false) != null) {
                throw new IllegalStateException("Database for company '" + companyId + "' already exists");
            }

            final CreateCompanyInfo create = new CreateCompanyInfo();
            create.setDbNazev(companyId);
            // Only the string "true", in any case, enables demo data; an absent or any other value
            // gives false.
            final boolean useDemo = Boolean.parseBoolean(httpParams.getFirst("use-demo"));
            final String country = httpParams.getFirst("country");

            final StatInfo stat;
            try {
                // Without a country parameter the default country is used; an unknown code raises
                // WSServerRTException, which becomes an error listing every known country code.
                stat = country != null ? StatInfo.getStatInfo(this.bundleAccessor, country)
                        : StatInfo.getDefaultStatInfo(this.bundleAccessor);
            } catch (WSServerRTException e) {
                throw new UnsupportedParameterValueException("country",
                        Arrays.stream(StatInfo.getStaty(this.bundleAccessor)).map(StatInfo::getKod));
            }
            final CsLicenseHelper csLicenseHelper = CsLicenseHelper.instance(groupId);
            csLicenseHelper.checkLegislation(stat.getKod(), LocaleResolver.getLocale(httpHeaders));
            final String orgType = httpParams.getFirst("org-type");
            final TypOrgInfo typOrg;
            try {
                // Without org-type the country's default type is used; otherwise the value is
                // looked up among the types the license allows for this country.
                typOrg =
                        orgType != null ? stat.getTypOrgInfo(csLicenseHelper, orgType) : stat.getDefaultTypOrg();
            } catch (WSServerRTException e) {
                // The accepted values are reported as a set holding both the unique code and the
                // database code of each available type, so duplicates appear once.
                throw new UnsupportedParameterValueException("org-type", Arrays.stream(stat.getDostupneOrg(csLicenseHelper))
                        .flatMap(orgInfo -> Stream.of(orgInfo.getUniqueCode(), orgInfo.getDbKod()))
                        .collect(Collectors.toSet()));
            }

            final CompanyInfo companyInfo =
                    new CompanyInfo(stat.getKod(), typOrg.getDbKod(), typOrg.isPodvojUcto(), stat.getKodMeny(),
                            stat.getKodMenyDual(), stat.getKurzDualMeny(), ic, vatId);
            // A demo request for a type without demo data fails here, before any database record
            // exists.
            if (useDemo && !typOrg.isDemo()) {
                throw new LocalizedBusinessException("novaFirmaNoDemoData",
                        "Demo data pro stát '%p' a typ organizace '%p' nejsou k dispozici.", stat.getKod(), typOrg.getUniqueCode());
            }
            create.setNazev(name);
            create.setFillDemo(useDemo);
            create.setStat(stat.getKod());
            create.setTypOrganizace(typOrg.getDbKod());
            // The accounting directory is set only for organization types that isPodnikatel
            // accepts; for others setUcto is never called.
            if (TypOrgInfo.isPodnikatel(create.getTypOrganizace())) {
                create.setUcto(companyInfo.getUctoDir());
            }
            create.setPodvojUcto(typOrg.isPodvojUcto());

            final UserInfo u = user.getUserInfo();

            // A null result is treated as an existing database, and again nothing is created that
            // would need deleting.
            final DatabaseInfo created = this.companyDatabase.createDatabase(jdbc, create, user.getName(), groupId);

            if (created == null) {
                throw new IllegalStateException("Database for company '" + companyId + "' already exists.");
            }

            // The flag is set only after the ESTABLISHED status is written, so any exception
            // before that point leaves it false and triggers deletion in the finally block.
            boolean companyEstablished = false;
            try {
                DatabaseInfo current = this.csDatabase.findDatabaseInfo(companyId);
                // The update is built and checked against the current record before any
                // initialization, with ESTABLISHING as the status it expects to replace.
                final DatabaseInfoUpdate established = DatabaseInfoUpdate.stav(created, DatabaseInfo.DB_STAV.ESTABLISHED);
                established.expectedStav = DatabaseInfo.DB_STAV.ESTABLISHING;
                established.check(current);

                // The creating user gets admin access to the new database before settings and
                // users are initialized.
                final AccessInfo ai = new AccessInfo();
                ai.setDbNazev(create.getDbNazev());
                ai.setUzivatel(user.getName());
                ai.setAdmin(true);
                this.csDatabase.createOrUpdateAccessInfoInternal(ai);

                try {
                    // The company id is set only for the initialization calls; the finally block
                    // removes it and closes the company's connections whether or not
                    // initialization succeeds.
                    CurrentInstanceCompanyKeys.setCompanyId(companyId);
                    this.companyManager.getCompanyContext(companyId, current);

                    this.adminHelper.initializeFirmaNastaveni(current, companyInfo);

                    this.adminHelper.manageUsersInNewDatabase(current, u, null, true);

                    if (useDemo) {
                        this.adminHelper.initializeDemoData(current, companyInfo);
                    }
                } catch (WSBusinessException | WSServerException e) {
                    // Checked failures are wrapped so they reach the outer RuntimeException
                    // handler and the deleting finally block.
                    throw new RuntimeException(e);
                } finally {
                    CurrentInstanceCompanyKeys.removeCompanyId();
                    this.dbConnManager.closeForCompany(companyId);
                }

                // The status is written only after the company's connections are closed; it is the
                // last step that can fail before the flag is set.
                this.csDatabase.updateDatabaseInfo(established);
                companyEstablished = true;

                // buildFromEncoded inserts the id without further encoding; for a company id
                // "acme" the result path is /c/acme.
                return myUriBuilder.fromPath("/c/{companyId}").buildFromEncoded(companyId);
            } finally {
                // roll back everything created so far when initialization did not complete
                if (!companyEstablished) {
                    // The deletion works from the created record and the same transaction
                    // connection used to create it.
                    this.companyDatabase.deleteAllAboutCompany(jdbc.connection, created);
                }
            }
        } catch (RuntimeException e) {
            // Every runtime failure, including parameter and license errors thrown after this
            // point, is logged once and rethrown unchanged.
            LOG.error("Failed to create or initialize company", e);
            throw e;
        }
    }
}
