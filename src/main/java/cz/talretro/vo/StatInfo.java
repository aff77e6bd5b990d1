package cz.talretro.vo;

import cz.talretro.AppConstants;
import cz.talretro.api.BundleAccessor;
import cz.talretro.service.LicenseHelper;
import cz.talretro.service.WSServerRTException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A country whose legislation companies can be kept in, with its currency and the organisation
 * types available there. Names are localized through the given bundle.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class StatInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Countries whose legislation the server supports, in the order they are offered. */
	public static final Set<String> SUPPORTED_COUNTRY_CODES =
			Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("CZ", "SK", "DE", "AT", "CH")));
	/** German speaking countries. */
	public static final Set<String> DACH_COUNTRY_CODES =
			Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("DE", "AT", "CH")));

	/** Feature of the licence that allows double-entry accounting. */
	private static final String FEATURE_PODVOJNE_UCETNICTVI = "podvojne-ucetnictvi";

	private String kod;
	private String nazev;
	private String kodMeny;
	private String kodMenyDual;
	private BigDecimal kurzDualMeny;
	private List<TypOrgInfo> typyOrg;

	/** For JAXB only. */
	StatInfo() {
	}

	private StatInfo(String kod, String nazev, String kodMeny, List<TypOrgInfo> typyOrg) {
		this.kod = kod;
		this.nazev = nazev;
		this.kodMeny = kodMeny;
		this.typyOrg = typyOrg;
	}

	/**
	 * All supported countries, the default country of this edition first.
	 */
	public static StatInfo[] getStaty(BundleAccessor bundle) {
		final List<String> codes = new ArrayList<>(SUPPORTED_COUNTRY_CODES);
		final String defaultCode = AppConstants.getDefaultCountry();
		if (codes.remove(defaultCode)) {
			codes.add(0, defaultCode);
		}
		final StatInfo[] result = new StatInfo[codes.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = create(bundle, codes.get(i));
		}
		return result;
	}

	/**
	 * @param kod country code (any case)
	 * @throws WSServerRTException for a country that is not supported
	 */
	public static StatInfo getStatInfo(BundleAccessor bundle, String kod) {
		final String code = kod == null ? null : kod.trim().toUpperCase();
		if (code == null || !SUPPORTED_COUNTRY_CODES.contains(code)) {
			throw new WSServerRTException("Unsupported country: " + kod);
		}
		return create(bundle, code);
	}

	/** The default country of this edition. */
	public static StatInfo getDefaultStatInfo(BundleAccessor bundle) {
		return getStatInfo(bundle, AppConstants.getDefaultCountry());
	}

	private static StatInfo create(BundleAccessor bundle, String kod) {
		final List<TypOrgInfo> typy = new ArrayList<>();
		final String mena;
		switch (kod) {
			case "CZ":
				mena = "CZK";
				typy.add(typOrg(bundle, "PODNIKATELE_PU", TypOrgInfo.PODNIKATELE, "Podnikatelé - účetnictví", true, true));
				typy.add(typOrg(bundle, "PODNIKATELE_DE", TypOrgInfo.PODNIKATELE, "Podnikatelé - daňová evidence", false, true));
				typy.add(typOrg(bundle, "NEZISKOVE_PU", TypOrgInfo.NEZISKOVE, "Neziskové organizace", true, false));
				break;
			case "SK":
				mena = "EUR";
				typy.add(typOrg(bundle, "PODNIKATELE_PU", TypOrgInfo.PODNIKATELE, "Podnikatelia - podvojné účtovníctvo", true, true));
				typy.add(typOrg(bundle, "PODNIKATELE_DE", TypOrgInfo.PODNIKATELE, "Podnikatelia - jednoduché účtovníctvo", false, false));
				break;
			case "CH":
				mena = "CHF";
				typy.add(typOrg(bundle, "PODNIKATELE_PU", TypOrgInfo.PODNIKATELE, "Unternehmen - Buchhaltung", true, true));
				break;
			case "DE":
			case "AT":
				mena = "EUR";
				typy.add(typOrg(bundle, "PODNIKATELE_PU", TypOrgInfo.PODNIKATELE, "Unternehmen - Buchhaltung", true, true));
				break;
			default:
				throw new WSServerRTException("Unsupported country: " + kod);
		}
		return new StatInfo(kod, localize(bundle, "stat." + kod, defaultCountryName(kod)), mena,
				Collections.unmodifiableList(typy));
	}

	private static TypOrgInfo typOrg(BundleAccessor bundle, String uniqueCode, String dbKod, String defaultName,
			boolean podvojUcto, boolean demo) {
		return new TypOrgInfo(uniqueCode, dbKod, localize(bundle, "typOrganizace." + uniqueCode, defaultName), podvojUcto, demo);
	}

	private static String defaultCountryName(String kod) {
		return new java.util.Locale("", kod).getDisplayCountry(new java.util.Locale(AppConstants.getDefaultLang()));
	}

	private static String localize(BundleAccessor bundle, String key, String defaultText) {
		return bundle == null ? defaultText : bundle.getMessage(key, defaultText);
	}

	public String getKod() {
		return kod;
	}

	public String getNazev() {
		return nazev;
	}

	/** Home currency. */
	public String getKodMeny() {
		return kodMeny;
	}

	/** Second currency kept beside the home one during a changeover, or null. */
	public String getKodMenyDual() {
		return kodMenyDual;
	}

	/** Fixed rate of the second currency, or null. */
	public BigDecimal getKurzDualMeny() {
		return kurzDualMeny;
	}

	/** Whether the licence allows companies in this country's legislation. */
	public boolean isSupported(LicenseHelper licenseHelper) {
		return licenseHelper.hasLegislation(kod);
	}

	/**
	 * The organisation types the licence allows in this country: double-entry types only with the
	 * licence feature for double-entry accounting.
	 */
	public TypOrgInfo[] getDostupneOrg(LicenseHelper licenseHelper) {
		final boolean podvojne = licenseHelper.hasFeature(FEATURE_PODVOJNE_UCETNICTVI);
		return typyOrg.stream()
				.filter(t -> podvojne || !t.isPodvojUcto())
				.toArray(TypOrgInfo[]::new);
	}

	/**
	 * The available organisation type with the given unique or database code.
	 *
	 * @throws WSServerRTException when no available type has that code
	 */
	public TypOrgInfo getTypOrgInfo(LicenseHelper licenseHelper, String code) {
		for (TypOrgInfo t : getDostupneOrg(licenseHelper)) {
			if (t.getUniqueCode().equals(code) || t.getDbKod().equals(code)) {
				return t;
			}
		}
		throw new WSServerRTException("Unsupported organization type '" + code + "' for country " + kod);
	}

	/** The first organisation type of the country, regardless of the licence. */
	public TypOrgInfo getDefaultTypOrg() {
		return typyOrg.get(0);
	}

	@Override
	public String toString() {
		return kod;
	}
}
