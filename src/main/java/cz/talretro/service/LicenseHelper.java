package cz.talretro.service;

import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.server.cloud.Cloud;
import cz.talretro.util.DataTransmitter;
import cz.talretro.util.FlexiContainer;
import cz.talretro.verificator.LicenseChecker;
import cz.talretro.verificator.LicenseException;
import cz.talretro.verificator.LicenseParser;
import cz.talretro.verificator.PemException;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.license.LicencingMethod;
import cz.talretro.vo.license.License;
import cz.talretro.vo.license.LicenseData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * License of the application: reading the license data, the features and legislations it grants,
 * its validity, and updates from the license server (setting flexiLicensesApi.url).
 * <p>
 * The stored license is the PEM form read by {@link LicenseParser}; its LICENSE block is a
 * java.util.Properties text with the keys of the {@code KEY_*} constants (dates as yyyy-MM-dd,
 * lists comma separated). Without a (valid) stored license the START license is used: it grants
 * no feature and no legislation, no company and no application connection.
 */
public abstract class LicenseHelper {

	private static final Logger LOG = LoggerFactory.getLogger(LicenseHelper.class);

	private static final String KEY_ID = "id";
	private static final String KEY_KEY = "key";
	private static final String KEY_NAME = "name";
	private static final String KEY_VARIANT = "variant";
	private static final String KEY_CUSTOMER_NO = "customerNo";
	private static final String KEY_SERIAL = "serial";
	private static final String KEY_VALID_FROM = "validFrom";
	private static final String KEY_VALID_TO = "validTo";
	private static final String KEY_RENT_TO = "rentTo";
	private static final String KEY_WARRANTY_TO = "warrantyTo";
	private static final String KEY_WRITERS = "writers";
	private static final String KEY_VIEWERS = "viewers";
	private static final String KEY_COMPANIES = "companies";
	private static final String KEY_NAMED_USERS = "namedUsers";
	private static final String KEY_API_USERS = "apiUsers";
	private static final String KEY_LICENCING_METHOD = "licencingMethod";
	private static final String KEY_WORKFLOW = "workflow";
	private static final String KEY_FEATURES = "features";
	private static final String KEY_LEGISLATIONS = "legislations";

	private static final String DATE_FORMAT = "yyyy-MM-dd";

	/** Id of the START license, which is built here and never stored. */
	private static final String START_LICENSE_ID = "START";
	private static final String START_VARIANT = "start";

	/** Feature of the vendor's own licenses used for testing. */
	private static final String FEATURE_INTERNAL = "internal";

	private static final String PEM_LICENSE_BEGIN = "-----BEGIN LICENSE-----";
	private static final String PEM_BEGIN = "-----BEGIN ";

	/** The license the feature checks read; set by {@link #setLicense(License)}. */
	protected License license;

	/**
	 * The license in use (loaded on demand by the implementation).
	 */
	public abstract License getApplicationLicense() throws VerificatorException, WSServerException;

	/**
	 * Reads the license again from the store.
	 */
	public abstract License getApplicationLicense(boolean forceReread) throws VerificatorException, WSServerException;

	/**
	 * Stores a verified license for this helper's license group.
	 */
	public abstract void createLicense(LicenseData licenseData) throws WSServerException;

	/**
	 * Version of the application reported to the license server.
	 */
	public abstract String getApplicationVersionDetail();

	public void setLicense(License license) {
		this.license = license;
	}

	/**
	 * What a server without a license may do: log in, manage users and the license itself, nothing
	 * that a license sells.
	 */
	public License getStartLicense() {
		final License start = new License();
		start.setId(START_LICENSE_ID);
		start.setName(START_LICENSE_ID);
		start.setVariant(START_VARIANT);
		start.setWriters(0);
		start.setViewers(0);
		start.setCompanies(0);
		// not a named-users license: users are not limited by type
		start.setNamedUsers(-1);
		start.setApiUsers(0);
		start.setFeatures(Collections.emptySet());
		start.setLegislations(Collections.emptySet());
		return start;
	}

	public boolean isStartLicense() {
		return license != null && START_LICENSE_ID.equals(license.getId());
	}

	public boolean hasFeature(String featureKey) {
		return license != null && license.getFeatures() != null && license.getFeatures().contains(featureKey);
	}

	public boolean hasAnyFeature(String... featureKeys) {
		if (featureKeys == null) {
			return false;
		}
		for (String featureKey : featureKeys) {
			if (hasFeature(featureKey)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param countryCode ISO country code, e.g. "CZ"
	 */
	public boolean hasLegislation(String countryCode) {
		if (license == null || license.getLegislations() == null || countryCode == null) {
			return false;
		}
		for (String legislation : license.getLegislations()) {
			if (legislation.equalsIgnoreCase(countryCode)) {
				return true;
			}
		}
		return false;
	}

	public LicencingMethod getLicencingMethod() {
		return license != null ? license.getLicencingMethod() : null;
	}

	/**
	 * A license of the vendor for its own testing (feature "internal").
	 */
	public boolean isTestingLicence(License license) {
		return license != null && license.getFeatures() != null && license.getFeatures().contains(FEATURE_INTERNAL);
	}

	/**
	 * What the license is at the date (today when null). Start of validity first, then the end of
	 * rent, of validity and of warranty.
	 */
	public LicenseStatusPair getLicenceStatusPair(License license, Calendar date) {
		final Calendar at = date != null ? date : Calendar.getInstance();
		if (license.getValidFrom() != null && at.before(startOfDay(license.getValidFrom()))) {
			return new LicenseStatusPair(LicenseStatus.NOT_YET_VALID, license.getValidFrom());
		}
		if (license.getRentTo() != null && at.after(endOfDay(license.getRentTo()))) {
			return new LicenseStatusPair(LicenseStatus.RENT_EXPIRED, license.getRentTo());
		}
		if (license.getValidTo() != null && at.after(endOfDay(license.getValidTo()))) {
			return new LicenseStatusPair(LicenseStatus.EXPIRED, license.getValidTo());
		}
		if (license.getWarrantyTo() != null && at.after(endOfDay(license.getWarrantyTo()))) {
			return new LicenseStatusPair(LicenseStatus.WARRANTY_EXPIRED, license.getWarrantyTo());
		}
		return new LicenseStatusPair(LicenseStatus.VALID, null);
	}

	private static Calendar startOfDay(Calendar day) {
		final Calendar result = (Calendar) day.clone();
		result.set(Calendar.HOUR_OF_DAY, 0);
		result.set(Calendar.MINUTE, 0);
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);
		return result;
	}

	private static Calendar endOfDay(Calendar day) {
		final Calendar result = startOfDay(day);
		result.add(Calendar.DAY_OF_MONTH, 1);
		result.add(Calendar.MILLISECOND, -1);
		return result;
	}

	/**
	 * Reads the license data from the stored (PEM) form. The signature is not checked here.
	 */
	public License getLogicalVoLicense(InputStream in) throws LicenseInvalidStructureException {
		final Properties data = new Properties();
		try {
			final byte[] licenseData = new LicenseParser().parse(in.readAllBytes()).getData();
			data.load(new StringReader(new String(licenseData, StandardCharsets.UTF_8)));
		} catch (IOException e) {
			// also LicenseException, which is an IOException
			throw new LicenseInvalidStructureException("License cannot be read: " + e.getMessage(), e);
		}
		final License result = new License();
		result.setId(required(data, KEY_ID));
		result.setKey(required(data, KEY_KEY));
		result.setName(required(data, KEY_NAME));
		result.setVariant(required(data, KEY_VARIANT));
		result.setCustomerNo(data.getProperty(KEY_CUSTOMER_NO));
		result.setSerial(optionalNumber(data, KEY_SERIAL));
		result.setValidFrom(date(data, KEY_VALID_FROM));
		result.setValidTo(date(data, KEY_VALID_TO));
		result.setRentTo(date(data, KEY_RENT_TO));
		result.setWarrantyTo(date(data, KEY_WARRANTY_TO));
		result.setWriters(number(data, KEY_WRITERS));
		result.setViewers(number(data, KEY_VIEWERS));
		result.setCompanies(number(data, KEY_COMPANIES));
		result.setNamedUsers(number(data, KEY_NAMED_USERS));
		// without a stated number the REST API users are not limited
		result.setApiUsers(optionalNumber(data, KEY_API_USERS));
		final String licencingMethod = data.getProperty(KEY_LICENCING_METHOD);
		if (licencingMethod != null && !licencingMethod.trim().isEmpty()) {
			try {
				result.setLicencingMethod(LicencingMethod.valueOf(licencingMethod.trim()));
			} catch (IllegalArgumentException e) {
				throw new LicenseInvalidStructureException("Unknown licencing method: " + licencingMethod, e);
			}
		}
		result.setWorkflow(data.getProperty(KEY_WORKFLOW));
		result.setFeatures(list(data, KEY_FEATURES));
		result.setLegislations(list(data, KEY_LEGISLATIONS));
		return result;
	}

	private static String required(Properties data, String key) throws LicenseInvalidStructureException {
		final String value = data.getProperty(key);
		if (value == null || value.trim().isEmpty()) {
			throw new LicenseInvalidStructureException("License has no " + key, null);
		}
		return value.trim();
	}

	private static Calendar date(Properties data, String key) throws LicenseInvalidStructureException {
		final String value = data.getProperty(key);
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		try {
			final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.ROOT);
			format.setLenient(false);
			final Calendar result = Calendar.getInstance();
			result.setTime(format.parse(value.trim()));
			return result;
		} catch (ParseException e) {
			throw new LicenseInvalidStructureException("License has a wrong date in " + key + ": " + value, e);
		}
	}

	private static int number(Properties data, String key) throws LicenseInvalidStructureException {
		final String value = required(data, key);
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new LicenseInvalidStructureException("License has a wrong number in " + key + ": " + value, e);
		}
	}

	private static Integer optionalNumber(Properties data, String key) throws LicenseInvalidStructureException {
		final String value = data.getProperty(key);
		return value == null || value.trim().isEmpty() ? null : number(data, key);
	}

	private static Set<String> list(Properties data, String key) {
		final String value = data.getProperty(key);
		final Set<String> result = new LinkedHashSet<>();
		if (value != null) {
			Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(result::add);
		}
		return Collections.unmodifiableSet(result);
	}

	/**
	 * What an uploaded file holds; only {@link LicenseFileContent#LICENSE} may be stored.
	 */
	public static LicenseFileContent getLicenseFileContent(InputStream in) {
		final String text;
		try {
			text = new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim();
		} catch (IOException e) {
			LOG.warn("License file cannot be read", e);
			return LicenseFileContent.UNKNOWN;
		}
		if (text.isEmpty()) {
			return LicenseFileContent.EMPTY;
		}
		if (text.startsWith(PEM_LICENSE_BEGIN)) {
			return LicenseFileContent.LICENSE;
		}
		if (text.startsWith(PEM_BEGIN)) {
			return LicenseFileContent.OTHER_PEM;
		}
		return LicenseFileContent.UNKNOWN;
	}

	/**
	 * Reads a PEM certificate from the classpath.
	 */
	public static X509Certificate getCertificateFromClasspath(String path) throws PemException {
		final InputStream resource = LicenseHelper.class.getClassLoader().getResourceAsStream(path);
		if (resource == null) {
			throw new PemException("Certificate " + path + " not found on the classpath");
		}
		try (InputStream in = resource) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		} catch (IOException | CertificateException e) {
			throw new PemException("Certificate " + path + " cannot be read: " + e.getMessage(), e);
		}
	}

	/**
	 * Page of the license server where the customer updates the license; null when the license
	 * server is not configured.
	 */
	public static String getAktualizaceLicenceURL(License license) {
		final String base = getLicenseServerUrl();
		if (base == null || license == null || license.getId() == null) {
			return null;
		}
		return base + encode(license.getId()) + "/update";
	}

	/**
	 * Address of the license server's answer (XML {@code <res><url>...</url></res>}) naming where
	 * the current signed license of the given license can be downloaded (with "?key=" + license
	 * key).
	 */
	public String getLicenseDownloadSupportServerXML(License license, String version, String osName, boolean cloud)
			throws WSServerException {
		return getDownloadInfoUrl(license.getId(), version, osName, cloud);
	}

	private static String getDownloadInfoUrl(String licenseId, String version, String osName, boolean cloud)
			throws WSServerException {
		final String base = getLicenseServerUrl();
		if (base == null) {
			throw new WSServerException("License server is not configured (flexiLicensesApi.url)", null);
		}
		return base + encode(licenseId) + "/download?version=" + encode(version) + "&os=" + encode(osName)
				+ "&cloud=" + cloud;
	}

	/**
	 * End of the warranty that the license server has for the license (it may have been extended
	 * after the license was issued); null when it cannot be learnt.
	 */
	public Calendar getExtendedWarrantyTo(String licenseId) {
		final String base = getLicenseServerUrl();
		if (base == null) {
			return null;
		}
		try {
			final String warrantyTo = readResponseElement(base + encode(licenseId) + "/warranty", "warrantyTo");
			if (warrantyTo == null || warrantyTo.trim().isEmpty()) {
				return null;
			}
			final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.ROOT);
			format.setLenient(false);
			final Calendar result = Calendar.getInstance();
			result.setTime(format.parse(warrantyTo.trim()));
			return result;
		} catch (IOException | KeyManagementException | NoSuchAlgorithmException | ParseException e) {
			LOG.warn("Extended warranty of license {} cannot be read: {}", licenseId, e.getMessage());
			return null;
		}
	}

	/**
	 * Downloads the current signed license from the license server, verifies it against the
	 * license CA and stores it.
	 *
	 * @return true when a license was stored
	 */
	public boolean updateLicenseFromWeb(String licenseId, String licenseKey) throws IOException, KeyManagementException,
			NoSuchAlgorithmException, WSServerException, VerificatorException {
		final String infoUrl = getDownloadInfoUrl(licenseId, getApplicationVersionDetail(),
				System.getProperty("os.name"), Cloud.isCloud());
		final String licenseUrl = readResponseElement(infoUrl, "url");
		if (licenseUrl == null || licenseUrl.trim().isEmpty()) {
			LOG.warn("License server has no license to download for {}", licenseId);
			return false;
		}
		final byte[] licenseBytes = download(licenseUrl.trim() + "?key=" + encode(licenseKey));
		final cz.talretro.verificator.License parsed = new LicenseParser().parse(licenseBytes);
		new LicenseChecker(getCertificateFromClasspath("resources/license/keys/ca.pem"), true, false).verifyLicense(parsed);
		final License downloaded = getLogicalVoLicense(new ByteArrayInputStream(parsed.toBytes()));
		if (!licenseId.equals(downloaded.getId())) {
			LOG.warn("License server returned license {} instead of {}", downloaded.getId(), licenseId);
			return false;
		}
		final LicenseData licenseData = new LicenseData();
		licenseData.setLicense(parsed.toBytes());
		createLicense(licenseData);
		return true;
	}

	private static String readResponseElement(String url, String element)
			throws IOException, KeyManagementException, NoSuchAlgorithmException {
		final byte[] response = download(url);
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			final Document document = factory.newDocumentBuilder()
					.parse(new InputSource(new ByteArrayInputStream(response)));
			final NodeList nodes = document.getElementsByTagName(element);
			return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("License server answer from " + url + " is not valid XML", e);
		}
	}

	private static byte[] download(String url) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		try (DataTransmitter transmitter = new DataTransmitter(url); InputStream in = transmitter.getResponse()) {
			if (in == null) {
				throw new IOException("No answer from " + url);
			}
			return in.readAllBytes();
		}
	}

	/**
	 * Base address of the license server with a trailing slash; null when not configured.
	 */
	private static String getLicenseServerUrl() {
		final ServerConfiguration configuration = FlexiContainer.getMainComponentIfExists(ServerConfiguration.class);
		final String url = configuration != null ? configuration.getFlexiLicensesApiUrl() : null;
		if (url == null || url.trim().isEmpty()) {
			return null;
		}
		return url.trim().endsWith("/") ? url.trim() : url.trim() + "/";
	}

	private static String encode(String value) {
		return URLEncoder.encode(value != null ? value : "", StandardCharsets.UTF_8);
	}

	/**
	 * Kind of an uploaded license file. The message (key and Czech fallback) tells the user why a
	 * file is refused.
	 */
	public enum LicenseFileContent {
		LICENSE("licenseFileOk", "Soubor obsahuje licenci."),
		EMPTY("licenseFileEmpty", "Soubor s licencí je prázdný."),
		OTHER_PEM("licenseFileOtherPem", "Soubor neobsahuje licenci, ale jiný klíč nebo certifikát."),
		UNKNOWN("licenseFileUnknown", "Soubor neobsahuje licenci.");

		private final String messageKey;
		private final String defaultMessage;

		LicenseFileContent(String messageKey, String defaultMessage) {
			this.messageKey = messageKey;
			this.defaultMessage = defaultMessage;
		}

		public String getMessageKey() {
			return messageKey;
		}

		public String getDefaultMessage() {
			return defaultMessage;
		}
	}

	/**
	 * The license data cannot be read into a license (missing or wrong value).
	 */
	public static class LicenseInvalidStructureException extends LicenseException {

		private static final long serialVersionUID = -8127771693693322013L;

		public LicenseInvalidStructureException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * State of a license at a date.
	 */
	public enum LicenseStatus {
		VALID,
		NOT_YET_VALID,
		RENT_EXPIRED,
		EXPIRED,
		WARRANTY_EXPIRED
	}

	/**
	 * A license state with the date it comes from (start of validity or the end that passed; null
	 * for a valid license).
	 */
	public static final class LicenseStatusPair {
		private final LicenseStatus licenseStatus;
		private final Calendar date;

		public LicenseStatusPair(LicenseStatus licenseStatus, Calendar date) {
			this.licenseStatus = licenseStatus;
			this.date = date;
		}

		public LicenseStatus getLicenseStatus() {
			return licenseStatus;
		}

		public Calendar getDate() {
			return date;
		}
	}
}
