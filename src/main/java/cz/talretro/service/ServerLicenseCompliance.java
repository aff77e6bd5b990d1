package cz.talretro.service;

import cz.talretro.net.connector.PreferredAuthenticator;
import cz.talretro.net.server.rmi.TalreTroConnectorImpl;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.license.License;

/**
 * Metody obstaravajici zajisteni toho, ze dane operace jsou povoleny z hlediska licence serveru.
 *
 */
public final class ServerLicenseCompliance {

	private ServerLicenseCompliance() {
		// helper
	}

	/**
	 * Zkontroluje, zda nezalozenim nove firmy nedojde k prekroceni licencniho omezeni.
	 */
	public static void checkLicenseCompanyCountOnNew(OpaqueId groupId, LicenseHelper licenseHelper)
			throws WSBusinessException {
		int licenceCompanies;
		try {
			License license = licenseHelper.getApplicationLicense();
			// Both license failures are rethrown as WSBusinessException.
			licenceCompanies = license.getCompanies();
		} catch (WSServerException e) {
			throw new WSBusinessException(e);
		} catch (VerificatorException e) {
			throw new WSBusinessException(e);
		}

		// A limit of -1 means the number of companies is unlimited.
		if (licenceCompanies == -1) {
			return;
		}

		// novou firmu lze zalozit, jen pokud jeste nebyl dosazen pocet firem z licence
		boolean enableNewCompany = false;
		try {
			Long pocetFirem = TalreTroConnectorImpl.getInstance()
					.findDatabaseInfoCount(groupId, PreferredAuthenticator.get());

			// jestli je okamzity pocet firem mensi nez maximum z licence
			enableNewCompany = pocetFirem != null && pocetFirem < licenceCompanies;
		} catch (WSNotAuthorizedException e) {
			throw new WSBusinessException(e.getMessage());
		} catch (WSServerStateException e) {
			throw new WSBusinessException(e.getLocalizedMessage());
		}

		if (!enableNewCompany) {
			throw new WSBusinessException("Nelze přidat další firmu. Podle Vaší licence může být maximální " +
					"počet založených firem: " + licenceCompanies + ".");
		}
	}

}
