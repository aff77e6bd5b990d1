/*
 * Picks the request's Locale from the lang cookie, accepting only four supported language codes
 * and falling back to the default language otherwise. The static helpers work on JAX-RS headers
 * and on raw servlet cookies, and getValue makes the same choice injectable through the
 * superclass.
 */
package cz.talretro.net.server.http;

import com.sun.jersey.api.core.HttpContext;

import cz.talretro.AppConstants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.ext.Provider;

@Provider
public class LocaleResolver extends AbstractInjectableProvider<Locale> {

	public static final String LANG_COOKIE = "lang";
	private final static Locale DEFAULT_LOCALE = new Locale(AppConstants.getDefaultLang());

	/**
	 * Null headers or a missing lang cookie give the default locale. A present cookie still goes
	 * through getCookieLocale, so lang=fr also gives the default.
	 */
	public static Locale getLocale(HttpHeaders headers) {
		if (headers != null && headers.getCookies().containsKey(LANG_COOKIE)) {
			Cookie langCookie = headers.getCookies().get(LANG_COOKIE);
			return getCookieLocale(langCookie.getValue());
		}
		return DEFAULT_LOCALE;
	}

	public static Locale getCookieLocale(String langCookieValue) {
		// Matching is exact and case-sensitive: "en" gives Locale("en"), while "EN" or null gives
		// the default.
		return SUPPORTED_LANGUAGES.contains(langCookieValue) ? new Locale(langCookieValue) : DEFAULT_LOCALE;
	}
	public static Locale getDefaultLocale() {
		return DEFAULT_LOCALE;
	}

	/**
	 * Declared after DEFAULT_LOCALE but read only inside methods, so the order of static
	 * initialization does not matter here.
	 */
	private static final Set<String> SUPPORTED_LANGUAGES = new HashSet<>(Arrays.asList("cs", "en", "sk", "de"));

	public static boolean isSupportedLanguage(String languageCode) {
		return SUPPORTED_LANGUAGES.contains(languageCode);
	}

	public LocaleResolver() {
		super(Locale.class);
	}

	public static Locale getCookieLocale(javax.servlet.http.Cookie[] cookies) {
		// Takes the first cookie named lang, even if a later one holds a supported value.
		return Stream.of(cookies).filter(cookie -> LANG_COOKIE.equals(cookie.getName())).findFirst().map(c -> getCookieLocale(c.getValue())).orElse(DEFAULT_LOCALE);
	}

	@Override
	public Locale getValue(HttpContext c) {
		return getLocale(c.getRequest());
	}

}
