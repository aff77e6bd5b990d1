/*
 * Enumerates the virtual evidences, each with a Czech path, an English path and the fully
 * qualified name of its server resource class. Through EvidenceTypeContract, callers read the
 * path, the alias paths and the resource class from a constant. getPathEn is an additional member
 * defined only on this enum.
 */
package cz.talretro.api;


/**
 * Catalogue of the virtual evidences of a company (reports and forms computed from other
 * evidences): URL path, English path and the server resource class.
 */
public enum VirtualEvidenceType implements EvidenceTypeContract {
	/**
	 * No constant passes alias paths, so the varargs array is empty and getAliasPaths returns an
	 * empty array for every constant.
	 */
	POKLADNI_KNIHA("pokladni-kniha", "cash-book", "PokladniKnihaEvidenceResource"),
	BANKOVNI_KNIHA("bankovni-kniha", "bank-book", "BankovniKnihaEvidenceResource"),
	PRIZNANI_DPH("priznani-dph", "vat-return", "PriznaniDphEvidenceResource"),
	KONTROLNI_HLASENI("kontrolni-hlaseni", "vat-control-statement", "KonVykDphVirtualEvidenceResource"),
	SOUHRNNE_HLASENI("souhrnne-hlaseni", "ec-sales-list", "SouhrnneHlaseniVirtualEvidenceResource"),
	PRIZNANI_DAN_PO("priznani-dan-po", "corporate-income-tax-return", "PriznaniDanPoEvidenceResource"),
	JMHZ("jmhz", "monthly-employer-report", "JmhzEvidenceResource"),
	REGZEC("regzec", "employee-registration", "RegzecEvidenceResource"),
	PAROVANI_UHRAD("parovani-uhrad", "payment-matching", "ParovaniUhradEvidenceResource"),
	OBJEDNANI("objednani", "ordering", "ObjednaniEvidenceResource");


	private final String path;
	private final String pathEn;
	private final String resourceClass;
	private final String[] aliasPaths;

	private VirtualEvidenceType(String path, String pathEn, String resource, String... aliasPaths) {
		this.path = path;
		this.pathEn = pathEn;
		// The resource argument is a simple class name that gets the package prefix here, so
		// POKLADNI_KNIHA yields cz.talretro.net.server.evidence.PokladniKnihaEvidenceResource.
		this.resourceClass = "cz.talretro.net.server.evidence." + resource;
		this.aliasPaths = aliasPaths;
	}

	@Override
	public String getPath() {
		return path;
	}

	/**
	 * @return English path of the evidence (API v3)
	 */
	public String getPathEn() {
		return pathEn;
	}

	@Override
	public String[] getAliasPaths() {
		// Returns a copy, so a caller changing the returned array leaves the array stored in the
		// constant untouched.
		return aliasPaths.clone();
	}

	@Override
	public String getResourceClass() {
		return resourceClass;
	}
}
