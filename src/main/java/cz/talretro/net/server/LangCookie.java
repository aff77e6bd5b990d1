/*
 * Response cookie named lang holding the chosen language for the whole site path, with no domain,
 * an empty comment, not secure and a ten-year lifetime.
 */
package cz.talretro.net.server;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.NewCookie;

public class LangCookie extends NewCookie {
    private static final int LANG_COOKIE_MAX_AGE = 10 * 365 * 24 * 60 * 60; // in seconds, 10 years

    public LangCookie(String language) {
        super("lang", language, "/", null, Cookie.DEFAULT_VERSION, "", LANG_COOKIE_MAX_AGE, false);
    }
}
