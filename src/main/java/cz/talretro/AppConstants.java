package cz.talretro;

import java.util.Locale;

/**
 * Application-wide constants that depend on the edition the server runs as. The edition follows
 * the instance country given at start ({@link #init(String)}); without one the server runs as the
 * Czech edition.
 */
public final class AppConstants {

	/**
	 * Edition of the application. ALARA is the Swiss (German speaking) edition.
	 */
	public enum AppType {
		TALRETRO("TalreTro", "CZ", "cs", "/flexi", "index.html", "versions.json"),
		ALARA("Alara", "CH", "de", "/app", "index-alara.html", "versions-alara.json");

		private final String title;
		private final String country;
		private final String lang;
		private final String wuiPath;
		private final String indexHtml;
		private final String versionsJson;

		AppType(String title, String country, String lang, String wuiPath, String indexHtml, String versionsJson) {
			this.title = title;
			this.country = country;
			this.lang = lang;
			this.wuiPath = wuiPath;
			this.indexHtml = indexHtml;
			this.versionsJson = versionsJson;
		}
	}

	/** System property holding the key that signs the Intercom identity data. */
	public static final String INTERCOM_KEY_PROPERTY = "intercom.key";
	/** Environment variable used when the system property is not set. */
	public static final String INTERCOM_KEY_ENV = "INTERCOM_KEY";

	private static volatile AppType appType = AppType.TALRETRO;
	private static volatile String instanceCountry = AppType.TALRETRO.country;

	private AppConstants() {
	}

	/**
	 * Sets the edition from the instance country (ISO code, any case). "CH" selects ALARA, any
	 * other country the Czech edition.
	 */
	public static void init(String country) {
		if (country == null || country.isBlank()) {
			return;
		}
		final String code = country.trim().toUpperCase(Locale.ROOT);
		instanceCountry = code;
		appType = AppType.ALARA.country.equals(code) ? AppType.ALARA : AppType.TALRETRO;
	}

	public static AppType getAppType() {
		return appType;
	}

	/** Country code of this instance; the edition's home country unless init set another. */
	public static String getInstanceCountry() {
		return instanceCountry;
	}

	/** Default country of the edition, used for new companies without an explicit country. */
	public static String getDefaultCountry() {
		return appType.country;
	}

	public static String getApplicationTitle() {
		return appType.title;
	}

	public static String getServerApplicationTitle() {
		return appType.title + " Server";
	}

	public static String getDefaultLang() {
		return appType.lang;
	}

	/** Path under which the web user interface (single page application) is served. */
	public static String getWuiPath() {
		return appType.wuiPath;
	}

	/** Name of the web UI entry page within one UI version folder. */
	public static String getIndexHtml() {
		return appType.indexHtml;
	}

	/** Name of the file listing the available web UI versions. */
	public static String getVersionsJson() {
		return appType.versionsJson;
	}

	/**
	 * Secret key for the Intercom identity verification, from the system property
	 * {@value #INTERCOM_KEY_PROPERTY} or the environment variable {@value #INTERCOM_KEY_ENV}.
	 *
	 * @throws IllegalStateException when neither is set
	 */
	public static String getIntercomKey() {
		String key = System.getProperty(INTERCOM_KEY_PROPERTY);
		if (key == null || key.isEmpty()) {
			key = System.getenv(INTERCOM_KEY_ENV);
		}
		if (key == null || key.isEmpty()) {
			throw new IllegalStateException("Intercom key is not configured (system property '" + INTERCOM_KEY_PROPERTY
					+ "' or environment variable '" + INTERCOM_KEY_ENV + "')");
		}
		return key;
	}
}
