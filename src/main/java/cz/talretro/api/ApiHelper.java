package cz.talretro.api;

import cz.talretro.net.connector.ClientType;
import cz.talretro.vo.Dictionary;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * API version and modes of the current request (thread-bound, cleared by {@link #removeAll()} at
 * the end of the request) and URL building that follows them. Version 2 is the API of the web
 * application, version 3 adds English evidence paths and parameter names.
 */
public final class ApiHelper {

	private static final ThreadLocal<Boolean> V2_API = new ThreadLocal<Boolean>();
	private static final ThreadLocal<Boolean> V3_API = new ThreadLocal<Boolean>();
	private static final ThreadLocal<Boolean> TRANSLATION_MODE = new ThreadLocal<Boolean>();
	private static final ThreadLocal<Boolean> DEVELOPER_MODE = new ThreadLocal<Boolean>();
	private static final ThreadLocal<Boolean> WITH_QUESTION = new ThreadLocal<Boolean>();

	/** the request was authenticated by the session cookie (CSRF token is checked then) */
	public static final ThreadLocal<Boolean> AUTH_BY_COOKIE = ThreadLocal.withInitial(() -> Boolean.FALSE);
	/** a new record is being created from a list */
	public static final ThreadLocal<Boolean> ACTION_NEW = ThreadLocal.withInitial(() -> Boolean.FALSE);

	/** "/v2/...", "/v3/..." and later versions */
	private static final Pattern VERSIONED_PATH = Pattern.compile("^/v([2-9]|\\d{2,})(/.*)?$");
	private static final Pattern COMPANY_PATH = Pattern.compile("^/c(-all)?(/.*)?$");

	private static final String POLOZKY = "polozky";
	private static final String POLOZKY_EN = "items";

	private ApiHelper() {
	}

	public static void setV2Api(Boolean v2) {
		V2_API.set(v2);
	}

	public static void setV3Api(Boolean v3) {
		V3_API.set(v3);
	}

	/**
	 * @return true for a request of API version 2 or later
	 */
	public static boolean isV2() {
		return Boolean.TRUE.equals(V2_API.get()) || isV3();
	}

	/**
	 * @return true for a request of API version 3
	 */
	public static boolean isV3() {
		return Boolean.TRUE.equals(V3_API.get());
	}

	/**
	 * @return true when the servlet path is of API version 2 or later ("/v2/...", "/v3/...")
	 */
	public static boolean isV2(String pathInfo) {
		return pathInfo != null && VERSIONED_PATH.matcher(pathInfo).matches();
	}

	/**
	 * A client of API version 2 sends its session id in one way only: once it is given, no other
	 * source is tried.
	 */
	public static boolean isV2Authentication(HttpServletRequest request, String authSessionId) {
		return StringUtils.isNotBlank(authSessionId) && isV2(request.getPathInfo());
	}

	/**
	 * @return client type of a browser request: the web application for API version 2 paths, the
	 *         older web pages otherwise
	 */
	public static ClientType getWebAppClientType(String pathInfo) {
		return isV2(pathInfo) ? ClientType.FLEXI : ClientType.WEB;
	}

	public static void setTranslationMode(boolean translationMode) {
		TRANSLATION_MODE.set(translationMode);
	}

	public static boolean isTranslationMode() {
		return Boolean.TRUE.equals(TRANSLATION_MODE.get());
	}

	public static void setDeveloperMode(boolean developerMode) {
		DEVELOPER_MODE.set(developerMode);
	}

	public static boolean isDeveloperMode() {
		return Boolean.TRUE.equals(DEVELOPER_MODE.get());
	}

	public static void setWithQuestion(boolean withQuestion) {
		WITH_QUESTION.set(withQuestion);
	}

	public static boolean isWithQuestion() {
		return Boolean.TRUE.equals(WITH_QUESTION.get());
	}

	/**
	 * Clears all values of the current request.
	 */
	public static void removeAll() {
		V2_API.remove();
		V3_API.remove();
		TRANSLATION_MODE.remove();
		DEVELOPER_MODE.remove();
		WITH_QUESTION.remove();
		AUTH_BY_COOKIE.remove();
		ACTION_NEW.remove();
	}

	/**
	 * @return the path without its named filter ("adresar@mine" gives "adresar")
	 */
	public static String stripNamedFilter(String path) {
		if (path == null) {
			return null;
		}
		int at = path.indexOf('@');
		return at >= 0 ? path.substring(0, at) : path;
	}

	/**
	 * @return the Czech name of a parameter or property as the current API version names it
	 *         (English in version 3)
	 */
	public static String translateToEn(String cz, Dictionary dictionary) {
		if (!isV3() || dictionary == null || cz == null) {
			return cz;
		}
		String en = dictionary.translateToEn(cz);
		return en != null ? en : cz;
	}

	/**
	 * @return the path of an evidence given by a client (English in version 3) as the resources
	 *         serve it; unknown paths are returned unchanged
	 */
	public static String translateEvidencePath(String path) {
		if (!isV3() || path == null) {
			return path;
		}
		String translated = EvidenceType.translatePath(path);
		return translated != null ? translated : path;
	}

	/**
	 * @return the name of a sub-evidence given by a client (English in version 3) as the
	 *         evidences name it
	 */
	public static String translateSubEvidencePath(String subEvidencePath) {
		if (!isV3() || subEvidencePath == null) {
			return subEvidencePath;
		}
		if (POLOZKY_EN.equals(subEvidencePath)) {
			return POLOZKY;
		}
		return translateEvidencePath(subEvidencePath);
	}

	/**
	 * @return true for the name of the items sub-evidence (either language)
	 */
	public static boolean equalsPolozky(String name) {
		return POLOZKY.equalsIgnoreCase(name) || POLOZKY_EN.equalsIgnoreCase(name);
	}

	/**
	 * @return the path of the evidence as the current API version names it
	 */
	public static String getEvidencePath(EvidenceType evidenceType) {
		return isV3() ? evidenceType.getPathEn() : evidenceType.getPath();
	}

	/**
	 * @return "/c/{company}/{evidence}" in the current API version
	 */
	public static String getEvidenceUrl(String companyId, EvidenceType evidenceType) {
		return fixCompanyPathPrefix("/c/" + companyId + "/" + getEvidencePath(evidenceType));
	}

	/**
	 * @return absolute URL of the evidence that a foreign-key property points to
	 */
	public static String getPropertyUrl(String companyId, EvidenceType fkEvidence, String path, UriInfo uriInfo) {
		String evidencePath = isV3() ? fkEvidence.getPathEn() : path;
		String base = uriInfo.getBaseUri().toString();
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base + fixCompanyPathPrefix("/c/" + companyId + "/" + evidencePath);
	}

	/**
	 * @return the URL segment of a relation (sub-evidence) of a record in the current API version
	 */
	public static String getRelationUrl(EvidenceType evidenceType, String url) {
		if (isV3() && evidenceType != null && evidenceType.getPath().equals(url)) {
			return evidenceType.getPathEn();
		}
		return url;
	}

	/**
	 * Adds the API version prefix of the current request to a company path, so that links stay in
	 * the version the client uses ("/c/x" gives "/v3/c/x").
	 */
	public static String fixCompanyPathPrefix(String path) {
		if (path == null || !COMPANY_PATH.matcher(path).matches()) {
			return path;
		}
		if (isV3()) {
			return "/v3" + path;
		}
		if (isV2()) {
			return "/v2" + path;
		}
		return path;
	}

	public static URI fixCompanyPathPrefix(URI uri) {
		if (uri == null) {
			return null;
		}
		String path = uri.getRawPath();
		String fixed = fixCompanyPathPrefix(path);
		if (fixed == null || fixed.equals(path)) {
			return uri;
		}
		try {
			return new URI(uri.getScheme(), uri.getRawAuthority(), null, null, null).resolve(
					fixed + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "")
							+ (uri.getRawFragment() != null ? "#" + uri.getRawFragment() : ""));
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * @return true unless the path contains one of the approved parts
	 */
	public static boolean isNotApprovedPath(String path, String[] approvedParts) {
		if (path == null) {
			return true;
		}
		for (String part : approvedParts) {
			if (path.contains(part)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true unless the path is one of the actions on a record of the evidence
	 *         ("/c/{company}/{evidence}/{id}/{action}")
	 */
	public static boolean isNotApprovedPath(String path, String evidencePath, String... actions) {
		if (path == null) {
			return true;
		}
		for (String action : actions) {
			Pattern p = Pattern.compile("^(/v\\d+)?/c/[^/]+/" + Pattern.quote(evidencePath) + "/[^/]+/" + Pattern.quote(action) + "(\\.[a-z]+)?/?$");
			if (p.matcher(path).matches()) {
				return false;
			}
		}
		return true;
	}
}
