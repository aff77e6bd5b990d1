/*
 * Jersey response filter that keeps the lang cookie in step with the request. A supported lang
 * query parameter is stored in the cookie. Without one, the default language is set only when the
 * client sent no lang cookie.
 */
package cz.talretro.net.server;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;

import cz.talretro.AppConstants;
import cz.talretro.net.server.http.LocaleResolver;
import cz.talretro.util.WSStringUtils;


public class LangFilter implements ContainerResponseFilter {
    public static final String LANG_PARAM = "lang";

    @Override
    public ContainerResponse filter(ContainerRequest request, ContainerResponse response) {
        String langParam = normalize(request.getQueryParameters().getFirst(LANG_PARAM));
        // An unsupported parameter falls through to the cookie check, so it leads to the default
        // only when the client has no lang cookie.
        if (langParam != null &&
                LocaleResolver.isSupportedLanguage(langParam)) {
            addLangCookie(response, langParam);
        } else if (!request.getCookies().containsKey("lang")) {
            addLangCookie(response, AppConstants.getDefaultLang());
        }
        return response;
    }

	private static String normalize(String langParam) {
		// The parameter is lowercased and passed through cut with length 2 before the
		// supported-language check.
		String normalized = WSStringUtils.cut(WSStringUtils.toLowerCase(langParam), 2);
		return normalized;
	}

    private static void addLangCookie(ContainerResponse response, String lang) {
        LangCookie langCookie = new LangCookie(lang);
        response.getHttpHeaders().add("Set-Cookie", langCookie);
    }
}
