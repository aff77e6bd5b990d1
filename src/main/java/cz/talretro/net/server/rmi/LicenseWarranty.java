/*
 * Decides whether the application license permits running, loading it from the old or current CS
 * schema and, once the warranty has expired, trying to fetch a newer license from the web. A start
 * license always passes. A non-cloud installation lacking the on-premises-server feature triggers
 * an error mail but is not rejected by that alone.
 */
package cz.talretro.net.server.rmi;

import cz.softeu.fixopia.Fixopia;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.LicenseHelper;
import cz.talretro.service.WSServerException;
import cz.talretro.util.LocalInstallationNotEnabledInLicenseException;
import cz.talretro.util.WSUtils;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.license.License;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LicenseWarranty {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseWarranty.class);

    private LicenseWarranty() {

    }

    public static boolean test(boolean updateFromWeb, boolean isCsSchemaOld,
            OpaqueId defaultCsSkupina) throws VerificatorException {
        CsLicenseHelper licenseHelper;
        License license;
        // The old schema loads the license without defaultCsSkupina and later rules out the web
        // update.
        if (isCsSchemaOld) {
            licenseHelper = CsLicenseHelper.instanceOldSchema();
            license = licenseHelper.getApplicationLicenseFromOldSchema();
        } else {
            licenseHelper = CsLicenseHelper.instance(defaultCsSkupina);
            license = licenseHelper.getApplicationLicense();
        }
        licenseHelper.setLicense(license);
        if (licenseHelper.isStartLicense()) {
            return true;
        }
        if (!WSUtils.isCloud() && !licenseHelper.hasFeature("on-premises-server")) {
            Fixopia.sendErrorMail(new LocalInstallationNotEnabledInLicenseException("CZ: " + license.getCustomerNo() + ", CL: " + license.getId()));
        }
        LicenseHelper.LicenseStatusPair lsp = licenseHelper.getLicenceStatusPair(license, null);
        // Any status other than WARRANTY_EXPIRED returns true in the else branch.
        if (LicenseHelper.LicenseStatus.WARRANTY_EXPIRED.equals(lsp.getLicenseStatus())) {
            // check and try update licence from web
            Calendar extWarranty = licenseHelper.getExtendedWarrantyTo(license.getId());
            try {
                // The update is tried only when the stored warrantyTo is earlier than the extended
                // warranty; if warrantyTo is T and the extension is T plus 30 days, the check
                // continues, while equal dates return false.
                if (license.getWarrantyTo() == null
                        || !license.getWarrantyTo().before(extWarranty)) {
                    return false;
                } else if (!updateFromWeb || isCsSchemaOld) {
                    return false;
                } else if (licenseHelper.updateLicenseFromWeb(license.getId(),
                        license.getKey())) {
                    // After a successful update, the license is reloaded with the true flag and
                    // its status is checked again, so the result reflects the new warranty.
                    license = licenseHelper.getApplicationLicense(true);
                    lsp = licenseHelper.getLicenceStatusPair(license, null);
                    return !LicenseHelper.LicenseStatus.WARRANTY_EXPIRED.equals(lsp.getLicenseStatus());
                } else {
                    return false;
                }
            } catch (IOException | KeyManagementException | NoSuchAlgorithmException | WSServerException exc) {
                // I/O, key management, algorithm and server failures during the update are logged
                // and count as a failed check instead of propagating.
                LOG.error("LicenseWarranty test failed!", exc);
                return false;
            }
        } else {
            return true;
        }
    }
}
