/*
 * Maps each evidence of a company to its Czech URL path, its English API v3 path, optional alias
 * paths and the fully qualified name of the resource class that serves it. The constructor turns
 * the short resource name of each constant into a full class name once, so getResourceClass only
 * reads a field. matchesPath accepts any of the three kinds of path. The static translatePath maps
 * an English path back to the served path, and consults VirtualEvidenceType only after the
 * constants here. Template paths are built on each call from the path, and toString yields the
 * path so constants can be concatenated straight into URL patterns.
 */
package cz.talretro.api;

import java.util.Arrays;

/**
 * Catalogue of the evidences (record kinds) of a company: URL path (Czech), English path (API v3),
 * alias paths, HTML templates and the server resource class that serves the evidence.
 */
public enum EvidenceType implements EvidenceTypeContract {

	/**
	 * Each constant gives path, English path, resource name and then any alias paths; a resource
	 * name without a prefix resolves into cz.talretro.net.server.evidence, so this one becomes
	 * cz.talretro.net.server.evidence.AdresarEvidenceResource.
	 */
	ADRESAR("adresar", "address-book", "AdresarEvidenceResource"),
	/**
	 * A null resource falls back to the generic cz.talretro.net.server.services.EvidenceResource,
	 * as for every constant here that passes null.
	 */
	ADR_BANKOVNI_UCET("adresar-bankovni-ucet", "address-book-bank-account", null),
	ADR_KONTAKT("kontakt", "contact", "KontaktEvidenceResource"),
	ADR_UDALOST("udalost", "event", "AdrEventEvidenceResource"),
	ANALYZA_NAKUPU_PRODEJE("analyza-nakupu-prodeje", "purchase-and-sales-analysis", "AnalyzaNakupuProdejeEvidenceResource"),
	ANALYZA_ZAKAZKY("analyza-zakazky", "job-order-analysis", "AnalyzaZakazkyEvidenceResource"),
	AUTOMATIZACE("automatizace", "automation", "AutomationEvidenceResource"),
	AUTOMATIZACE_TYP("typ-automatizace", "automation-type", "AutomationTypeEvidenceResource"),
	BANKA("banka", "bank", "BankaEvidenceResource"),
	BANKA_RADA("rada-banky", "bank-series", null),
	BANKA_TYP("typ-banky", "bank-type", null),
	BANKOVNI_UCET("bankovni-ucet", "bank-account", "BankovniUcetEvidenceResource"),
	CENIK("cenik", "price-list", "CenikEvidenceResource"),
	CENIKOVA_SKUPINA("cenikova-skupina", "price-list-group", null),
	CENOVA_UROVEN("cenova-uroven", "price-level", null),
	CENY("ceny", "prices", "CenyViewEvidenceResource"),
	/**
	 * The services. prefix sends the name to SERVER_PACKAGE instead, giving
	 * cz.talretro.net.server.services.CertifikatEvidenceResource; the three certificate constants
	 * are the ones written this way.
	 */
	CERTIFIKAT("certifikat", "certificate", "services.CertifikatEvidenceResource"),
	CERTIFIKAT_EET("certifikat-eet", "eet-certificate", "services.CertifikatEetEvidenceResource"),
	CERTIFIKAT_FINBRICKS("certifikat-finbricks", "finbricks-certificate", "services.CertifikatFinbricksEvidenceResource"),
	CINNOST("cinnost", "activity", null),
	CLENENI_DPH("cleneni-dph", "vat-classification", null),
	CLEN_KON_VYK_DPH("cleneni-kontrolni-hlaseni", "vat-control-statement-classification", "ClenKonVykDphEvidenceResource"),
	/**
	 * Path and English path are the same string here, so translatePath("custom-button") returns
	 * "custom-button" and matchesPath succeeds on either check.
	 */
	CUSTOM_BUTTON("custom-button", "custom-button", "CustomButtonEvidenceResource"),
	DAN_EVID("vykaz-danove-evidence", "tax-records-statement", "VykazDanoveEvidenceResource"),
	DASHBOARD_PANEL("dashboard-panel", "dashboard-panel", "DashboardPanelEvidenceResource"),
	DASHBOARD_SHARING("dashboard-sharing", "dashboard-sharing", null),
	DODAVATEL("dodavatel", "supplier", null),
	/**
	 * SmlouvaEvidenceResource serves both this evidence and SMLOUVA, so a resource class is not
	 * unique to one constant.
	 */
	DODAVATELSKA_SMLOUVA("dodavatelska-smlouva", "supplier-contract", "SmlouvaEvidenceResource"),
	DODAVATELSKY_TYP_SMLOUVY("dodavatelsky-typ-smlouvy", "supplier-contract-type", null),
	DOPLNEK("doplnek", "addon", "DoplnekEvidenceResource"),
	DOTAZ("dotaz", "query", "DotazEvidenceResource"),
	EET_KOMUNIKACE("eet-komunikace", "eet-communication", "EetKomEvidenceResource"),
	FAKTURA_IN("faktura-prijata", "received-invoice", "FakturaEvidenceResource"),
	FAKTURA_IN_RADA("rada-faktury-prijate", "received-invoice-series", null),
	FAKTURA_IN_TYP("typ-faktury-prijate", "received-invoice-type", null),
	/**
	 * The trailing "faktura" is the only alias path in the catalogue, so matchesPath("faktura") is
	 * true for this constant and, per the contract, a GET on it is redirected to "faktura-vydana".
	 */
	FAKTURA_OUT("faktura-vydana", "issued-invoice", "FakturaVydanaEvidenceResource", "faktura"),
	FAKTURA_OUT_RADA("rada-faktury-vydane", "issued-invoice-series", null),
	FAKTURA_OUT_TYP("typ-faktury-vydane", "issued-invoice-type", null),
	FORMA_DOPRAVY("forma-dopravy", "transport-method", null),
	FORMA_UHRADY("forma-uhrady", "payment-method", null),
	GLOBAL_SETTING("global-setting", "global-setting", null),
	HODNOCENI_ZAKAZKY("hodnoceni-zakazky", "order-evaluation", null),
	/**
	 * DokladEvidenceResource is shared by this and the other document evidences (offers, orders,
	 * inquiries, receivables, payables, stock movements), so a change in that class affects all of
	 * them.
	 */
	INTERNI_DOKLAD("interni-doklad", "internal-document", "DokladEvidenceResource"),
	INTERNI_DOKLAD_RADA("rada-interniho-dokladu", "internal-document-series", null),
	INTERNI_DOKLAD_TYP("typ-interniho-dokladu", "internal-document-type", null),
	INTRASTAT_DODACI_PODMINKY("intrastat-dodaci-podminky", "intrastat-delivery-terms", null),
	INTRASTAT_DRUH_DOPRAVY("intrastat-druh-dopravy", "intrastat-transport-mode", null),
	INTRASTAT_KOD_NOMENKLATURY("intrastat-kod-nomenklatury", "intrastat-commodity-code", null),
	INTRASTAT_KRAJ_URCENI("intrastat-kraj-urceni", "intrastat-region-of-destination", null),
	INTRASTAT_KURZ("intrastat-kurz", "intrastat-exchange-rate", null),
	INTRASTAT_MERNA_JEDNOTKA("intrastat-merna-jednotka", "intrastat-unit", null),
	INTRASTAT_OBCHODNI_TRANSAKCE("intrastat-obchodni-transakce", "intrastat-transaction-nature", null),
	INTRASTAT_ZVLASTNI_POHYB("intrastat-zvlastni-pohyb", "intrastat-special-movement", null),
	INVENTURA("inventura", "stocktaking", "InventuraEvidenceResource"),
	KONST_SYM("konst-symbol", "constant-symbol", null),
	KONTROLNI_HLASENI_DPH("kontrolni-hlaseni-dph", "vat-control-statement-report", "KontrolniHlaseniEvidenceResource"),
	KURZ("kurz", "exchange-rate", null),
	KURZ_PRO_CENOTVORBU("kurz-pro-cenotvorbu", "pricing-exchange-rate", null),
	KURZ_PRO_PRECENENI("kurz-pro-preceneni", "revaluation-exchange-rate", null),
	LEASING("leasing", "leasing", null),
	LEASING_TYP("typ-leasingu", "leasing-type", null),
	MAJETEK("majetek", "asset", null),
	MAJETEK_TYP("typ-majetku", "asset-type", null),
	MAPOVANI_SKLADU("mapovani-skladu", "warehouse-mapping", null),
	MENA("mena", "currency", null),
	MERNA_JEDNOTKA("merna-jednotka", "unit", null),
	MISTO_URCENI("misto-urceni", "place-of-destination", null),
	MZDA("mzda", "payroll", "AktualMzdyEvidenceResource"),
	NABIDKA_IN("nabidka-prijata", "received-offer", "DokladEvidenceResource"),
	NABIDKA_IN_RADA("rada-nabidky-prijate", "received-offer-series", null),
	NABIDKA_IN_TYP("typ-nabidky-prijate", "received-offer-type", null),
	NABIDKA_OUT("nabidka-vydana", "issued-offer", "DokladEvidenceResource"),
	NABIDKA_OUT_RADA("rada-nabidky-vydane", "issued-offer-series", null),
	NABIDKA_OUT_TYP("typ-nabidky-vydane", "issued-offer-type", null),
	NASTAVENI("nastaveni", "settings", "NastaveniEvidenceResource"),
	NEUHRAZENE_PO_SPLATNOSTI("neuhrazene-po-splatnosti", "unpaid-after-due-date", "NeuhrazenePoSplatnostiEvidenceResource"),
	NEUHRAZENE_PO_SPLATNOSTI_2("neuhrazene-po-splatnosti-2", "unpaid-after-due-date-2", "NeuhrazenePoSplatnosti2EvidenceResource"),
	OBJEDNAVKA_IN("objednavka-prijata", "received-order", "DokladEvidenceResource"),
	OBJEDNAVKA_IN_RADA("rada-objednavky-prijate", "received-order-series", null),
	OBJEDNAVKA_IN_TYP("typ-objednavky-prijate", "received-order-type", null),
	OBJEDNAVKA_OUT("objednavka-vydana", "issued-order", "DokladEvidenceResource"),
	OBJEDNAVKA_OUT_RADA("rada-objednavky-vydane", "issued-order-series", null),
	OBJEDNAVKA_OUT_TYP("typ-objednavky-vydane", "issued-order-type", null),
	OBRATOVA_PREDVAHA("obratova-predvaha", "trial-balance", "ObratovaPredvahaEvidenceResource"),
	OBRAT_POLOZKA("obrat-polozka", "turnover-item", "ObratPolozkaViewEvidenceResource"),
	ODBERATEL("odberatel", "customer", null),
	ODPISOVE_SKUPINY("odpisova-skupina", "depreciation-group", null),
	PARAMETR("parametr", "parameter", "ParametrEvidenceResource"),
	PENEZNI_USTAV("penezni-ustav", "bank-institution", null),
	PODOBNE_ZBOZI("podobne-zbozi", "similar-goods", null),
	POHLEDAVKA("pohledavka", "receivable", "DokladEvidenceResource"),
	POHLEDAVKA_RADA("rada-pohledavky", "receivable-series", null),
	POHLEDAVKA_TYP("typ-pohledavky", "receivable-type", null),
	POHYB_NA_UCTECH("pohyb-na-uctech", "account-movements", "PohybNaUctechEvidenceResource"),
	POKLADNA("pokladna", "cash-register", null),
	POKLADNI_POHYB("pokladni-pohyb", "cash-movement", "BankaPokladnaEvidenceResource"),
	POKLADNI_POHYB_RADA("rada-pokladniho-pohybu", "cash-movement-series", null),
	POKLADNI_POHYB_TYP("typ-pokladniho-pohybu", "cash-movement-type", null),
	POPLATKY("poplatky", "fees", null),
	POPTAVKA_IN("poptavka-prijata", "received-inquiry", "DokladEvidenceResource"),
	POPTAVKA_IN_RADA("rada-poptavky-prijate", "received-inquiry-series", null),
	POPTAVKA_IN_TYP("typ-poptavky-prijate", "received-inquiry-type", null),
	POPTAVKA_OUT("poptavka-vydana", "issued-inquiry", "DokladEvidenceResource"),
	POPTAVKA_OUT_RADA("rada-poptavky-vydane", "issued-inquiry-series", null),
	POPTAVKA_OUT_TYP("typ-poptavky-vydane", "issued-inquiry-type", null),
	PO_SPLATNOSTI("po-splatnosti", "after-due-date", "PoSplatnostiEvidenceResource"),
	PREDPIS_ZAUCTOVANI("predpis-zauctovani", "posting-rule", null),
	PREHLED_ZAMESTNANCU("prehled-zamestnancu", "employee-overview", "PrehledZamestnancuEvidenceResource"),
	PRIKAZ_K_INKASU("prikaz-k-inkasu", "direct-debit-order", "PrikazEvidenceResource"),
	PRILOHA("priloha", "attachment", "AttachmentEvidenceResource"),
	PRODEJKA("prodejka", "sales-receipt", "ProdejkaEvidenceResource"),
	PSC("psc", "postal-code", null),
	RADA("rada", "document-series", null),
	REZERVACE("rezervace", "reservation", null),
	ROLE("role", "role", null),
	SADY_A_KOMPLETY("sady-a-komplety", "sets-and-kits", null),
	SALDO("saldo", "open-items", "SaldoEvidenceResource"),
	SALDO_K_DATU("saldo-k-datu", "open-items-to-date", "SaldoKdatuEvidenceResource"),
	SAZBA_DPH("sazba-dph", "vat-rate", null),
	SESTAVA("sestava", "report", "SestavaEvidenceResource"),
	SETTING("setting", "setting", null),
	SKLAD("sklad", "warehouse", "SkladEvidenceResource"),
	SKLADOVA_KARTA("skladova-karta", "stock-card", "SkladKartaEvidenceResource"),
	SKLADOVY_POHYB("skladovy-pohyb", "stock-movement", "DokladEvidenceResource"),
	SKLADOVY_POHYB_RADA("rada-skladoveho-pohybu", "stock-movement-series", null),
	SKLADOVY_POHYB_TYP("typ-skladoveho-pohybu", "stock-movement-type", null),
	SKUPINA_ATRIBUTU("skupina-atributu", "attribute-group", null),
	SKUPINA_FIREM("skupina-firem", "company-group", null),
	SKUPINA_ZBOZI("skupina-zbozi", "goods-group", "SkupZboziEvidenceResource"),
	SMLOUVA("smlouva", "contract", "SmlouvaEvidenceResource"),
	SMLOUVA_POLOZKA("smlouva-polozka", "contract-item", null),
	SOUHRNNE_HLASENI_DPH("souhrnne-hlaseni-dph", "ec-sales-list-report", "SouhrnneHlaseniEvidenceResource"),
	STAT("stat", "country", null),
	STAT_DPH("stat-dph", "vat-country", "StatDphEvidenceResource"),
	STAV_CENIKU("stav-ceniku", "price-list-stock", null),
	STAV_OBCHODNIHO_DOKLADU("stav-obchodniho-dokladu", "business-document-state", null),
	STAV_SKLADU_K_DATU("stav-skladu-k-datu", "stock-to-date", "StavSkladuKDatuEvidenceResource"),
	STAV_SMLOUVY("stav-smlouvy", "contract-state", null),
	/**
	 * StavyUctuEvidenceResource also serves VYKAZ_HOSPODARENI and VYSLEDOVKA_PO_UCTECH.
	 */
	STAV_UCTU("stav-uctu", "account-balance", "StavyUctuEvidenceResource"),
	STAV_ZAKAZKY("stav-zakazky", "order-state", null),
	STITEK("stitek", "label", null),
	STREDISKO("stredisko", "cost-centre", null),
	STROM("strom", "tree", "StromEvidenceResource"),
	TEXT("text", "text", "TextEvidenceResource"),
	TYP_AKTIVITY("typ-aktivity", "activity-type", null),
	TYP_ATRIBUTU("typ-atributu", "attribute-type", null),
	TYP_NAKLADU("typ-nakladu", "cost-type", null),
	TYP_SMLOUVY("typ-smlouvy", "contract-type", null),
	TYP_ZAKAZKY("typ-zakazky", "order-type", null),
	UCET("ucet", "account", null),
	UCETNI_DENIK("ucetni-denik", "general-journal", "UcetniDenikEvidenceResource"),
	UCETNI_DENIK_ZJEDNODUSENY("ucetni-denik-zjednoduseny", "general-journal-simplified", "UcetniDenikZjednodusenyEvidenceResource"),
	UCETNI_OBDOBI("ucetni-obdobi", "accounting-period", "UcetniObdobiEvidenceResource"),
	UCETNI_OSNOVA("ucetni-osnova", "chart-of-accounts", null),
	UMISTENI("umisteni", "location", null),
	UMISTENI_VE_SKLADU("umisteni-ve-skladu", "warehouse-location", null),
	UMISTENI_VE_SKLADU_MISTNOST("umisteni-ve-skladu-mistnost", "warehouse-location-room", null),
	UMISTENI_VE_SKLADU_POLICE("umisteni-ve-skladu-police", "warehouse-location-shelf", null),
	UMISTENI_VE_SKLADU_REGAL("umisteni-ve-skladu-regal", "warehouse-location-rack", null),
	UPLATNENI_DANE_POHL("uplatneni-dane-pohledavky", "receivable-tax-claim", null),
	UPLATNENI_DANE_POHL_TYP("typ-uplatneni-dane-pohledavky", "receivable-tax-claim-type", null),
	UPLATNENI_DANE_ZAV("uplatneni-dane-zavazku", "payable-tax-claim", null),
	UPLATNENI_DANE_ZAV_TYP("typ-uplatneni-dane-zavazku", "payable-tax-claim-type", null),
	UZIVATELE("uzivatel", "user", "UzivatelEvidenceResource"),
	VAZBA_MEZI_DOKLADY("vazba-mezi-doklady", "document-relation", "VazbaEvidenceResource"),
	VYKAZ_HOSPODARENI("vykaz-hospodareni", "financial-statement", "StavyUctuEvidenceResource"),
	VYSLEDOVKA_PO_UCTECH("vysledovka-po-uctech", "profit-and-loss-by-account", "StavyUctuEvidenceResource"),
	VZAJEMNY_ZAPOCET_TYP("typ-vzajemneho-zapoctu", "mutual-offset-type", null),
	ZAKAZKA("zakazka", "job-order", null),
	ZAVAZEK("zavazek", "payable", "DokladEvidenceResource"),
	ZAVAZEK_RADA("rada-zavazku", "payable-series", null),
	/**
	 * The semicolon ends the constant list; translatePath scans constants in this declaration
	 * order and returns the first one whose English path matches.
	 */
	ZAVAZEK_TYP("typ-zavazku", "payable-type", null);

	/** package of the specialised evidence resources */
	private static final class Resources {
		/**
		 * Prefix for resource names without a package part; the simple class name is appended as
		 * it is.
		 */
		static final String EVIDENCE_PACKAGE = "cz.talretro.net.server.evidence.";
		/**
		 * Prefix for names given as "services.X"; the "services." part is kept, so the result lies
		 * in the services subpackage.
		 */
		static final String SERVER_PACKAGE = "cz.talretro.net.server.";
		/** generic resource of evidences without a specialised one */
		static final String DEFAULT = "cz.talretro.net.server.services.EvidenceResource";
	}

	/**
	 * Root of every template path; list, view and delete templates add the evidence path under it,
	 * the edit template does not.
	 */
	private static final String TEMPLATE_PREFIX = "/evidence/";

	/**
	 * Czech path: the one the resources serve, returned by toString and by translatePath.
	 */
	private final String path;
	private final String pathEn;
	/**
	 * Already the full class name, resolved once in the constructor.
	 */
	private final String resourceClass;
	/**
	 * Not null for the constants declared here: a constant without aliases gets an empty varargs
	 * array, which matchesPath relies on.
	 */
	private final String[] aliasPaths;

	/**
	 * @param resource simple name of a class in net.server.evidence, "services.X" for a class in
	 *            net.server.services, null for the generic evidence resource
	 */
	private EvidenceType(String path, String pathEn, String resource, String... aliasPaths) {
		this.path = path;
		this.pathEn = pathEn;
		// The null check must come first, because startsWith on a null resource would throw.
		if (resource == null) {
			this.resourceClass = Resources.DEFAULT;
		} else if (resource.startsWith("services.")) {
			this.resourceClass = Resources.SERVER_PACKAGE + resource;
		} else {
			this.resourceClass = Resources.EVIDENCE_PACKAGE + resource;
		}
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
		// A copy is returned so callers cannot change the array held by this constant; each call
		// allocates a new array.
		return aliasPaths.clone();
	}

	@Override
	public String getResourceClass() {
		return resourceClass;
	}

	/**
	 * @return own template of the list, used when it exists
	 */
	public String getListTemplate() {
		// For ADRESAR this gives "/evidence/adresar/list"; the Czech path is used, not the English
		// one.
		return TEMPLATE_PREFIX + path + "/list";
	}

	/**
	 * @return own template of the detail, used when it exists
	 */
	public String getViewTemplate() {
		return TEMPLATE_PREFIX + path + "/view";
	}

	/**
	 * @return template of the edit (and create) form, one for all evidences: the form is built from
	 *         the property descriptors
	 */
	public String getEditTemplate() {
		// Does not depend on the evidence: every constant returns "/evidence/edit".
		return TEMPLATE_PREFIX + "edit";
	}

	/**
	 * @return template of the delete confirmation
	 */
	public String getDeleteTemplate() {
		return TEMPLATE_PREFIX + path + "/delete";
	}

	/**
	 * @return true when the path (without a named filter) is the path, the English path or an
	 *         alias path of this evidence
	 */
	public boolean matchesPath(String evidencePath) {
		// A null path matches nothing rather than throwing.
		if (evidencePath == null) {
			return false;
		}
		// Comparison is exact and case-sensitive, so a path still carrying "@filter" or written in
		// other case does not match; for FAKTURA_OUT, "faktura-vydana", "issued-invoice" and
		// "faktura" all match.
		return path.equals(evidencePath) || pathEn.equals(evidencePath) || Arrays.asList(aliasPaths).contains(evidencePath);
	}

	/**
	 * Translates an English (API v3) evidence path to the path served by the resources. A named
	 * filter ("path@filter") is kept.
	 *
	 * @return the path, null when no evidence has this English path
	 */
	public static String translatePath(String pathEn) {
		// Null in gives null out, the same result as an unknown path.
		if (pathEn == null) {
			return null;
		}
		// Only the first '@' splits the path and the filter keeps its '@', so "issued-invoice@x"
		// gives base "issued-invoice" and filter "@x".
		int at = pathEn.indexOf('@');
		String base = at >= 0 ? pathEn.substring(0, at) : pathEn;
		// Without '@' the filter is empty and nothing is appended.
		String filter = at >= 0 ? pathEn.substring(at) : "";
		for (EvidenceType type : values()) {
			// Only the English path is compared, so a Czech path that differs from its English
			// one, such as "faktura-vydana", is not translated and yields null.
			if (type.pathEn.equals(base)) {
				// Continuing the example, the result is "faktura-vydana@x".
				return type.path + filter;
			}
		}
		// Virtual evidences are searched only when no constant of this enum matched, so a constant
		// wins over a virtual evidence with the same English path.
		for (VirtualEvidenceType type : VirtualEvidenceType.values()) {
			if (type.getPathEn().equals(base)) {
				return type.getPath() + filter;
			}
		}
		return null;
	}

	/**
	 * @return the path of the evidence (so that it can be joined into URL patterns)
	 */
	@Override
	public String toString() {
		// Because of this override, string concatenation and formatting of a constant give its
		// Czech path, not its constant name; name() still gives the constant name.
		return path;
	}
}
