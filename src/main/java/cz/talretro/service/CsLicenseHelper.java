/*
 * Resolves the license of a license group, verifies it and answers questions about licensed
 * features and connection limits. Callers get a helper through instance(...), which caches one
 * helper per license id in two static maps keyed first by cloud instance id; needRefresh drops
 * entries so the next lookup reads again. Each feature getter first calls readLicense, which loads
 * the inherited license field lazily through getApplicationLicenseInternal, getVerifiedLicense and
 * getLicenseData from the central server database. When signature verification fails, a
 * replacement license is downloaded, verified and stored before the data is read again. The
 * ID_LIC_BY_ID_SKUP monitor guards both caches, database license reads and connection counting.
 */
package cz.talretro.service;

import com.sun.jersey.api.NotFoundException;

import cz.softeu.fixopia.Fixopia;
import cz.softeu.svninfo.SVNInfo;
import cz.softeu.svninfo.VersionInfo;
import cz.talretro.api.ConnectionType;
import cz.talretro.api.NamedUserType;
import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.ClientType;
import cz.talretro.net.server.DatabaseManager;
import cz.talretro.net.server.ServerLicense;
import cz.talretro.net.server.cloud.Cloud;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.http.error.LegislationNotAllowedByLicenseException;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.net.server.tcp.AuthSessionRegistry;
import cz.talretro.net.server.tcp.ConnectionRegistryHolder;
import cz.talretro.service.cloud.CsCloudLicenseHelper;
import cz.talretro.service.exception.NamedUsersLimitExceededException;
import cz.talretro.util.DataTransmitter;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.PaymentRequiredException;
import cz.talretro.util.WSFileUtil;
import cz.talretro.util.WSOSUtil;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.WSXMLLoader;
import cz.talretro.util.WSXMLUncorrectException;
import cz.talretro.verificator.LicenseChecker;
import cz.talretro.verificator.LicenseException;
import cz.talretro.verificator.LicenseParser;
import cz.talretro.verificator.LicenseVerificationException;
import cz.talretro.verificator.PemException;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.license.LicencingMethod;
import cz.talretro.vo.license.License;
import cz.talretro.vo.license.LicenseData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.ws.rs.core.SecurityContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Central Server implementation of license helper.
 * 
 */
public class CsLicenseHelper extends LicenseHelper implements ServerLicense {

    private static final Logger LOG = LoggerFactory.getLogger(CsLicenseHelper.class);
    /**
     * Cloud instance id (empty string outside the cloud) to a map from license group id to the id
     * of the license that group was last read with.
     */
    private final static Map<String, Map<OpaqueId, String>> ID_LIC_BY_ID_SKUP = new HashMap<>();
    /**
     * Cloud instance id to a map from license id to the cached helper, guarded by the
     * ID_LIC_BY_ID_SKUP monitor. Being a WeakHashMap, an entry can disappear once its instance-id
     * key is no longer strongly referenced, in which case instance() simply creates a fresh inner
     * map.
     */
    private final static Map<String, Map<String, CsLicenseHelper>> LICENSE_HELPER_BY_LIC_ID = new WeakHashMap<>(); 
    /**
     * License group this helper reads; null for the uncached helper from instanceOldSchema.
     */
    private final OpaqueId idCsSkupina;
    /**
     * True while the cached license is the START fallback, so every following read tries the
     * database again instead of keeping the fallback.
     */
    private volatile boolean temporaryStartLicense;

    /**
     * -1 je neomezeno
     * 0 je nikdo nemuze
     *
     */
    private static final int NIKDO = 0;
    /**
     * Compared against the writers, viewers and named-user limits taken from the license.
     */
    private static final int KDOKOLIV = -1;

    /**
     * No license is read here; it is loaded on first use through getApplicationLicense.
     */
    protected CsLicenseHelper(OpaqueId idCsSkupina) {
        this.idCsSkupina = idCsSkupina;
    }

    /**
     * Returns a new set of every license id that has a cached helper, across all cloud instances.
     * It locks ID_LIC_BY_ID_SKUP because that monitor also guards LICENSE_HELPER_BY_LIC_ID.
     */
    public static Set<String> getLoadedLicenseIds() {
        Set<String> result = new HashSet<String>();
        synchronized (ID_LIC_BY_ID_SKUP) {
            LICENSE_HELPER_BY_LIC_ID.values().forEach(list -> list.keySet().forEach(id -> result.add(id)));
        }
        return result;
    }

    public void checkRestApi() {
        // Defaults to PaymentRequiredException when the REST API is not licensed.
        checkRestApi(false);
    }

    /**
     * 
     * @param notFound
     *            when true throws Not found otherwise PaymentRequiredException
     */
    public void checkRestApi(boolean notFound) {
        // Read-only access counts as enabled too: either the rest-api-ro or the rest-api-rw
        // feature passes.
        if (!getRestApiEnabled())  {
            if (notFound) {
                throw new NotFoundException();
            }else {
                throw new PaymentRequiredException();
            }
        }
    }

    public void checkWriteEnabled(boolean notFound) {
        // Unlike checkRestApi, only the rest-api-rw feature passes here.
        if (!getWriteEnabled())  {
            if (notFound) {
                throw new NotFoundException();
            } else {
                throw new PaymentRequiredException();
            }
        }
    }

    public void checkWebAccess() {
        // Unlike checkRestApi and checkWriteEnabled, this and the following checks always throw
        // PaymentRequiredException.
        if (!getWebEnabled()) {
            throw new PaymentRequiredException();
        }
    }

    public void checkWorkflowAccess() {
        if (!getWorkflowEnabled()) {
            throw new PaymentRequiredException();
        }
    }

    public void checkWebOrMobileAccess() {
        // Passes when at least one of the web or mobile features is licensed; throws only if both
        // are missing.
        if (!getWebEnabled() && !getMobileEnabled()) {
            throw new PaymentRequiredException();
        }
    }

    public void checkDashboardAccess() {
        if (!getDashboardEnabled()) {
            throw new PaymentRequiredException();
        }
    }

    public void checkOfflineCteckaEnabled() {
        if (!getOfflineCteckaEnabled()) {
            throw new PaymentRequiredException();
        }
    }

    public void checkMobileAccess() {
        if (!getMobileEnabled()) {
            throw new PaymentRequiredException();
        }
    }

    public void checkWebHooksAccess() {
        // A read-write REST API license also grants web hooks, even without the rest-webhooks
        // feature.
        if (!getWebHooksEnabled() && !getWriteEnabled()) {
            throw new PaymentRequiredException();
        }
    }

    public void checkPokrocileParovaniAccess() {
        if (!getPokrocileParovaniEnabled()) {
            throw new PaymentRequiredException();
        }
    }

    public void checkMailSablonyAccess() {
        if (!getMailSablonyEnabled()) {
            throw new PaymentRequiredException();
        }
    }


    @Override
    public boolean getWriteEnabled() {
        // Every feature getter calls readLicense first, because hasFeature works on the inherited
        // license field, which stays null until the first load.
        readLicense();
        return hasFeature("rest-api-rw");
    }

    public boolean getClusterEnabled() {
        readLicense();
        return hasFeature("cluster");
    }

    @Override
    public boolean getRestApiEnabled() {
        readLicense();
        return hasFeature("rest-api-ro") || hasFeature("rest-api-rw");
    }

    private void readLicense() {
        // Checked verification errors become RuntimeException so the feature getters and check
        // methods need no throws clause; when no license can be read at all, getApplicationLicense
        // supplies START instead of failing.
        try {
            getApplicationLicense();
        } catch (VerificatorException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean getWebEnabled() {
        readLicense();
        return hasFeature("webovy-pristup");
    }

    public boolean getWorkflowEnabled() {
        readLicense();
        return hasFeature("workflow");
    }

    public boolean getDashboardEnabled() {
        readLicense();
        return hasFeature("dashboard");
    }

    public boolean getAutomatizaceEvidenceEnabled() {
        readLicense();
        return hasFeature("automatizace-evidence");
    }

    public boolean isEetEnabled() {
        readLicense();
        return hasFeature("eet");
    }

    public boolean getMobileEnabled() {
        readLicense();
        return hasFeature("mobilni-pristup");
    }

    public boolean getOfflineCteckaEnabled() {
        readLicense();
        return hasFeature("offline-ctecka");
    }

    public boolean getWebHooksEnabled() {
        readLicense();
        return hasFeature("rest-webhooks");
    }

    private boolean getPokrocileParovaniEnabled() {
        readLicense();
        return hasFeature("custom-pairing-drgn");
    }

    private boolean getMailSablonyEnabled() {
        readLicense();
        return hasFeature("mail-templates");
    }

    public boolean isFlexiAppSupported() {
        readLicense();
        return hasFeature("flexi-app");
    }

    public boolean isInternal() {
        readLicense();
        return hasFeature("internal");
    }

    public boolean isValidFrom(Calendar date) {
        readLicense();
        // True only when the license has a valid-from date that is not before the given date: an
        // equal date gives true, a license starting earlier than date gives false, and a missing
        // valid-from gives false.
        return license.getValidFrom() != null && !license.getValidFrom().before(date);
    }

    public String getVariant() {
        readLicense();
        return license.getVariant();
    }

    public EnumSet<AuthnType> getAuthnTypesEnabled() {
        readLicense();
        final EnumSet<AuthnType> result = EnumSet.noneOf(AuthnType.class);
        // Authentication types that are not licensable are always returned; licensable ones only
        // when the license holds their feature key.
        for (AuthnType type : AuthnType.values()) {
            if (!type.isLicensableFeature() || this.hasFeature(type.getFeatureKey())) {
                result.add(type);
            }
        }
        return result;
        
    }

    public static CsLicenseHelper instance(final SecurityContext securityContext) {
        LOG.debug("instance(securityContext={})", securityContext);
        // The cast requires the principal to be a TalreTroPrincipal. Without a principal the
        // default license group's helper is returned.
        TalreTroPrincipal userPrincipal = (TalreTroPrincipal) securityContext.getUserPrincipal();
        if (userPrincipal == null) {
            return CsLicenseHelper.instance(getDefaultLicenseGroupId());
        }
        
        // Cloud administration gets a new CsCloudLicenseHelper on each call; it is not put into
        // the caches.
        if (CsCloudLicenseHelper.instanceAdministration(userPrincipal)) {
            return new CsCloudLicenseHelper(userPrincipal);
        }

        UserInfo userInfo = userPrincipal.getUserInfo();
        // A principal without user info also falls back to the default group.
        return CsLicenseHelper.instance(userInfo != null ? userInfo.getLicenseGroup() : getDefaultLicenseGroupId());
    }

    private static OpaqueId getDefaultLicenseGroupId() {
        return FlexiContainer.<DatabaseManager>getMainComponent(DatabaseManager.class).getDefaultIdCsSkupina();
    }

    public static CsLicenseHelper instanceDefaultGroup() {
        return CsLicenseHelper.instance(getDefaultLicenseGroupId());
    }

    /**
     * Only for old license schema. For multilicense structure use this method with
     * care.
     *
     * @return
     */
    public static CsLicenseHelper instanceOldSchema() {
        // Not cached and bound to no group; old-schema data is read through
        // getApplicationLicenseFromOldSchema.
        return new CsLicenseHelper(null);
    }

    public static CsLicenseHelper instance(final OpaqueId idCsSkupina) {
        LOG.debug("instance(idCsSkupina={})", idCsSkupina);
        // Lookup goes instance id, then group id to license id, then license id to helper, so
        // groups sharing one license share one helper.
        synchronized (ID_LIC_BY_ID_SKUP) {
            final String instanceId;
            // Without a cloud instance registry all helpers share the empty-string instance key.
            if (Cloud.instanceRegistry()  == null) {
                instanceId = "";
            }else {
                instanceId = Cloud.instanceRegistry().getCurrent();
            }
            Map<OpaqueId, String> licHelps = ID_LIC_BY_ID_SKUP.get(instanceId);
            Map<String, CsLicenseHelper> licHelps2 = LICENSE_HELPER_BY_LIC_ID.get(instanceId);
            if (licHelps == null) {
                licHelps = new HashMap<OpaqueId, String>();
                ID_LIC_BY_ID_SKUP.put(instanceId, licHelps);
            }
            if (licHelps2 == null) {
                licHelps2 = new HashMap<String, CsLicenseHelper>();
                LICENSE_HELPER_BY_LIC_ID.put(instanceId, licHelps2);
            }
            
            String idLicense;
            // The first lookup of a group reads its license right away, because the license id is
            // the cache key; a read failure is rethrown as RuntimeException before anything is
            // stored for the group. If groups A and B share license L, A's helper is stored under
            // L and B's first lookup replaces it with B's own helper, so both groups then get B's
            // helper.
            if (!licHelps.containsKey(idCsSkupina)) {
                CsLicenseHelper licHelper = new CsLicenseHelper(idCsSkupina);
                final License license;
                try {
                    license = licHelper.getApplicationLicense();
                } catch (VerificatorException e) {
                    throw new RuntimeException(e);
                }
                idLicense = license.getId();
                licHelps.put(idCsSkupina, idLicense);
                licHelps2.put(idLicense, licHelper);
            } else {
                idLicense = licHelps.get(idCsSkupina);
                // The group still maps to a license id but its helper is gone, such as when the
                // weakly keyed inner map was dropped, so a new helper is made without reading the
                // license now.
                if (!licHelps2.containsKey(idLicense)) {
                    licHelps2.put(idLicense, new CsLicenseHelper(idCsSkupina));
                }
            }
            return licHelps2.get(idLicense);
        }
    }

    public static void needRefresh(final OpaqueId idCsSkupina) {
        // Forgets which license the group uses; the helper for that license is removed only if no
        // other group still maps to the same license id. Example: with groups A and B on license
        // L, needRefresh(A) keeps L's helper for B, and the next instance(A) reads A's license
        // again and stores a new helper under its id.
        LOG.debug("needRefresh(idCsSkupina={})", idCsSkupina);
        synchronized (ID_LIC_BY_ID_SKUP) {
            final String instanceId;
            if (Cloud.instanceRegistry()  == null) {
                instanceId = "";
            }else {
                instanceId = Cloud.instanceRegistry().getCurrent();
            }
            
            Map<OpaqueId, String> licHelps = ID_LIC_BY_ID_SKUP.get(instanceId);
            Map<String, CsLicenseHelper> licHelps2 = LICENSE_HELPER_BY_LIC_ID.get(instanceId);

            if (licHelps != null && licHelps.containsKey(idCsSkupina)) {
                final String idLicense = licHelps.get(idCsSkupina);
                licHelps.remove(idCsSkupina);
                if (licHelps2 != null && licHelps2.containsKey(idLicense) && !licHelps.values().contains(idLicense))
                    licHelps2.remove(idLicense);
            }
        }
    }

    public boolean canConnectApplication(ConnectionType connectionType, final ClientType clientType,
            final NamedUserType userType, final Authenticator authenticator, final boolean checkAlreadyAuth)
            throws VerificatorException, WSWrongUserTypeException, WSAlreadyAuthenticatedException {
        LOG.debug("canConnectApplication(connectionType={}, clientType={}, userType={}, authenticator={}, checkAlreadyAuth={})", connectionType, clientType, userType, authenticator, checkAlreadyAuth);
        // REST API user types are rejected with WSWrongUserTypeException whatever the license
        // says.
        License lic = getApplicationLicense();
        if (NamedUserType.isRestApi(userType)) {
            throw new WSWrongUserTypeException(authenticator.getUser(), userType);
        }
        // Under named-user licensing an already authenticated session can be refused, and
        // read-only users always count against the viewers limit, whatever connection type they
        // asked for.
        if (LicencingMethod.NAMED_USERS.equals(lic.getLicencingMethod())) {
            if (checkAlreadyAuth) {
                checkAlreadyAuth(clientType, authenticator);
            }
            if (userType == NamedUserType.READ_ONLY) {
                connectionType = ConnectionType.RO;
            }
        }
        // RW uses the writers limit and RO the viewers limit; any other connection type keeps
        // NIKDO and is refused. A limit of -1 allows without counting, 0 refuses.
        int connLimit = NIKDO;
        if (connectionType == ConnectionType.RW) {
            connLimit = lic.getWriters();
        } else if (connectionType == ConnectionType.RO) {
            connLimit = lic.getViewers();
        }
        if (connLimit == KDOKOLIV) {
            return true;
        }
        if (connLimit == NIKDO) {
            return false;
        }

        boolean canConnect;
        // Counts current connections of this type for this license id in the registry; with a
        // viewers limit of 5, four connected viewers let a new one in and five refuse it.
        synchronized (ID_LIC_BY_ID_SKUP) {
            final int connectedApplicationCount = ConnectionRegistryHolder.getInstance().getConnectedApplicationCount(connectionType, lic.getId());
            canConnect = connectedApplicationCount < connLimit;
        }
        
        return canConnect;
    }

    private NamedUserType getCurrentUserType(String username) {
        // Returns null when the database has no such user.
        UserInfo ui = FlexiContainer.<CentralServerDatabase>getMainComponent(CentralServerDatabase.class).findUser(
                username);
        return ui != null ? ui.getUserType() : null;
    }

    private void checkAlreadyAuth(final ClientType clientType, final Authenticator authenticator) throws WSWrongUserTypeException,
            WSAlreadyAuthenticatedException {
        // Throws when the auth session registry already holds an authentication for this client
        // type and authenticator.
        if (FlexiContainer.<AuthSessionRegistry>getMainComponent(AuthSessionRegistry.class).isAlreadyAuthenticated(
                clientType, authenticator, true)) {
            throw new WSAlreadyAuthenticatedException();
        }
    }


    public LicenseData getVerifiedLicense() throws LicenseVerificationException, LicenseException {
        return getVerifiedLicense(false);
    }

    private LicenseData getVerifiedLicense(final boolean isOldSchema) throws LicenseVerificationException, LicenseException {
        // Returns the stored data unchanged when it has no license bytes, and the verified data
        // otherwise. On a PEM or signature failure it logs, tries to download and store a
        // replacement through replaceFakedLicense and then reads the database again; if that also
        // fails it returns null, which makes getApplicationLicenseInternal fall back to START.
        LOG.debug("getVerifiedLicense(isOldSchema={})", isOldSchema);
        LicenseData licenseData = getLicenseData(isOldSchema);
        try {
            if (licenseData != null && licenseData.getLicense() != null) {
                // The CA certificate is loaded from the classpath on every verification.
                final X509Certificate certificate = getCertificateFromClasspath("resources/license/keys/ca.pem");
                final LicenseChecker checker = new LicenseChecker(certificate, true, false);
                final LicenseParser parser = new LicenseParser();
                checker.verifyLicense(parser.parse(licenseData.getLicense()));
            }
        }
        catch (final PemException | LicenseVerificationException e) {
            LOG.warn(String.format("License verification problem: %s", e.getMessage()), e);
            final LicenseData fakedData = licenseData;
            licenseData = null;
            try {
                replaceFakedLicense(fakedData, e);
                licenseData = getLicenseData(isOldSchema);
            }
            catch (final Exception fakeExc) {
                LOG.error("Could not replace faked license.", fakeExc);
            }
        }
        return licenseData;
    }

    private LicenseData getLicenseData(final boolean isOldSchema) {
        LOG.trace("getLicenseData(isOldSchema={})", isOldSchema);
        // Database reads share the cache monitor, so they do not interleave with instance() or
        // needRefresh.
        synchronized (ID_LIC_BY_ID_SKUP) {
            final CentralServerDatabase csDatabase = FlexiContainer.getMainComponent(CentralServerDatabase.class);
            if (isOldSchema) {
                return csDatabase.getLicenseFromOldSchema();
            }
            else {
                return csDatabase.getLicense(idCsSkupina);
            }
        }
    }

    private void replaceFakedLicense(final LicenseData fakedData, final VerificatorException e) throws IOException, KeyManagementException, WSXMLUncorrectException,
            NoSuchAlgorithmException, LicenseException, WSServerException {
        // Steps: parse the rejected bytes for the license id and key, send an error mail, fetch
        // the support server response and read the url element of its res element, append the
        // license key as the key query parameter, download that file, verify it against the same
        // CA certificate and store it with createLicense. Any failure propagates to
        // getVerifiedLicense, which then returns null.
        LOG.debug("replaceFakedLicense(fakedData={}, e={})", fakedData, e);
        final License fakedLicense = getLogicalVoLicense(new ByteArrayInputStream(fakedData.getLicense()));
        Fixopia.sendErrorMail(
                new Throwable("Firma s licence id " + fakedLicense.getId() + " ma nevalidni licenci: " + e.getLocalizedMessage(), e));
        // The returned string is fetched as a URL by getResponseFile and the downloaded body is
        // parsed as XML.
        final String licenseStatusXml = getLicenseDownloadSupportServerXML(fakedLicense, getApplicationVersionDetail(), WSOSUtil.getOSName(),
                Cloud.isCloud());
        final File licenseStatusFile = getResponseFile(licenseStatusXml);
        
        final Document resDoc = WSXMLLoader.getDOM(licenseStatusFile.getPath());
        final Element resElem = WSXMLLoader.getFirstElement(resDoc, "res");
        String licenseUrl = WSXMLLoader.getNodeContent(resElem, "url");
        licenseUrl += "?key=" + fakedLicense.getKey();
        final File licFile = getResponseFile(licenseUrl);
        
        final X509Certificate certificate = LicenseHelper.getCertificateFromClasspath("resources/license/keys/ca.pem");
        final LicenseChecker checker = new LicenseChecker(certificate, true, false);
        final LicenseParser parser = new LicenseParser();
        final cz.talretro.verificator.License parsedLicense = parser.parse(licFile);
        checker.verifyLicense(parsedLicense);
        final LicenseData csLicense = new LicenseData();
        csLicense.setLicense(parsedLicense.toBytes());
        
        createLicense(csLicense);
    }

    private File getResponseFile(final String url) throws IOException, KeyManagementException, MalformedURLException, NoSuchAlgorithmException {
        // Writes the response body to a new temporary file; the stream is closed in finally and
        // the transmitter by try-with-resources.
        try (DataTransmitter transmitter = new DataTransmitter(url)) {
            final InputStream in = transmitter.getResponse();
            File resFile = null;
            try {
                resFile = WSFileUtil.createTempFile("response", in);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            return resFile;
        }
    }

    /** {@inheritDoc} */
    @Override
    public License getApplicationLicense() throws LicenseHelper.LicenseInvalidStructureException, LicenseVerificationException, VerificatorException {
        return getApplicationLicenseInternal(false, false);
    }

    public License getApplicationLicenseFromOldSchema() throws LicenseHelper.LicenseInvalidStructureException, LicenseVerificationException, VerificatorException {
        return getApplicationLicenseInternal(false, true);
    }
    
    public License getApplicationLicense(boolean forceReread) throws LicenseHelper.LicenseInvalidStructureException, WSServerException,
            LicenseVerificationException, VerificatorException {
        return getApplicationLicenseInternal(forceReread, false);
    }
    
    private License getApplicationLicenseInternal(boolean forceReread, boolean isOldSchema) throws LicenseHelper.LicenseInvalidStructureException, LicenseVerificationException, VerificatorException {
        // Reads again when nothing is cached, when forced, or when the cached license is the
        // temporary START. If the database yields no data, a license cached earlier is kept; only
        // when there is none at all is START used and the flag set, so the next call retries.
        if (this.license == null || forceReread || this.temporaryStartLicense) {
            LicenseData csLicenseData = getVerifiedLicense(isOldSchema);
            if (csLicenseData != null) {
                this.setLicense(getLogicalVoLicense(new ByteArrayInputStream(csLicenseData.getLicense())));
                this.temporaryStartLicense = false;
            }

            if (this.license == null) {
                LOG.error(String.format("License %s was not read, START will be used temporarily (this call only)!",
                        this.idCsSkupina));
                this.temporaryStartLicense = true;
                this.setLicense(getStartLicense());
            }
        }
        return this.license;
    }

    public void createLicense(final LicenseData csLicense) throws WSServerException {
        try {
            // Stores the license for this helper's group; a VerificatorException from the database
            // is wrapped as WSServerException.
            FlexiContainer.<CentralServerDatabase>getMainComponent(CentralServerDatabase.class).changeLicenseAndUpdateDatabase(csLicense, this.idCsSkupina, null);
        } catch (VerificatorException e) {
            throw new WSServerException("There is problem with application license:", e);
        }
    }

    public void deleteLicense() throws WSServerException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getUnlimitedMessage() {
        return "Neomezeno";
    }

    public String getLicenseInvalidStructureExceptionMessage() {
        return "Licence ma poskozenou strukturu.";
    }

    public String getApplicationVersionDetail() {
        // Falls back to SNAPSHOT when no version info is found.
        VersionInfo vInfo = SVNInfo.fetchVersion("talretro-server");
        if (vInfo != null && vInfo.getVersion() != null) {
            return vInfo.getVersion();
        }
        return "SNAPSHOT";
    }

    public boolean isNamedUsersLicense() throws VerificatorException {
        // A named-users value of -1 or less makes this false; 0 or more makes it true.
        return getApplicationLicense().getNamedUsers() > -1;
    }

    /**
     * Checks named users limit for it's license.
     *
     * @param csDatabase CS Database
     * @param userInfo User to be created or edited
     *
     * @throws cz.talretro.service.exception.NamedUsersLimitExceededException if license allow limited number of named users (normal or rest api) which would be exceeded by creating the specified user
     */
    public static void checkNamedUsersLimit(final CentralServerDatabase csDatabase, final UserInfo userInfo) throws NamedUsersLimitExceededException {
        // Only NORMAL and REST_API users are limited; all other types return without reading a
        // license.
        if (userInfo.getUserType() != NamedUserType.NORMAL && userInfo.getUserType() != NamedUserType.REST_API) {
            return;
        }
        final OpaqueId targetGroup = userInfo.getLicenseGroup();
        // Uses the license group of the user being checked, not that of the caller.
        final CsLicenseHelper licHelper = CsLicenseHelper.instance(targetGroup);
        try {
            if (!licHelper.isNamedUsersLicense()) {
                return;
            }

            final License lic = licHelper.getApplicationLicense();
            // NORMAL users are checked against the named-users limit, REST_API users against the
            // effective API users limit.
            final int namedUsersLimit = userInfo.getUserType() == NamedUserType.NORMAL ? lic.getNamedUsers() : lic.getEffectiveApiUsers();
            if (namedUsersLimit == KDOKOLIV) {
                return;
            }
            // The check runs before the user is saved, so reaching the limit already fails: with a
            // limit of 3, a count of 3 throws and 2 passes; a limit of 0 rejects every user of
            // that type.
            if (csDatabase.getNamedUsersCount(userInfo.getUserType(), targetGroup, userInfo.getUsername()) >= namedUsersLimit) {
                throw new NamedUsersLimitExceededException(userInfo.getUserType(), namedUsersLimit);
            }
        } catch (VerificatorException e) {
            // Turns verification failures into an unchecked WSServerRTException.
            throw new WSServerRTException("Error while checking named users limit: " + e.getMessage(), e);
        }
    }

    public void checkLegislation(final String countryCode, final Locale locale) {
        // An empty country code is accepted without consulting the license.
        if (WSStringUtils.isEmpty(countryCode)) {
            return;
        }
        if (hasLegislation(countryCode)) {
            return;
        }
        throw new LegislationNotAllowedByLicenseException(localize(locale, "countryNotAllowedByLicense", "Country code '%p' is not allowed by the license.", countryCode));
    }

    private String localize(final Locale locale, final String itemName, final String defaultMessage, final Object... params) {
        // Message text comes from the company manager's bundle for the given locale, with the
        // given default text and parameters.
        final CompanyManager cm = FlexiContainer.<CompanyManager>getMainComponentIfExists(CompanyManager.class);
        return cm.getBundleAccessorUcto(locale).getMessage(itemName, defaultMessage, params);
    }

    public static License loadGroupLicense(OpaqueId id) throws VerificatorException {
        // Goes through the instance cache, so an already loaded license is returned without
        // rereading.
        return instance(id).getApplicationLicense();
    }

    public static License loadUserLicense(UserInfo user) throws VerificatorException {
        OpaqueId licenseGroupId = user.getLicenseGroup();
        License groupLicense = loadGroupLicense(licenseGroupId);
        // A null license is only logged and still returned to the caller.
        if (groupLicense == null) {
            LOG.error("No license found in group {} for user: {}", licenseGroupId, user.getUsername());
        }
        return groupLicense;
    }

}
