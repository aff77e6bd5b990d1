/*
 * Shared JAX-RS exception-to-response flow: subclasses choose the status code and template for
 * their exception type, and may override the message and detail. toResponse first drains any
 * unread request body, then negotiates a media type from a fixed list and unwraps the exception to
 * its deepest cause. It then builds a status response, which carries the company and user context
 * when one is usable. HTML clients get that response wrapped in an error view, and the JOBJ type
 * gets the raw exception. Every error is logged, and 5xx errors are forwarded to Fixopia unless
 * marked as ignored.
 */
package cz.talretro.net.server.http.error;

import com.sun.jersey.api.view.Viewable;

import cz.talretro.api.BundleAccessor;
import cz.talretro.api.InvalidRootElementException;
import cz.talretro.api.InvalidUserTypeException;
import cz.talretro.api.UserContext;
import cz.talretro.net.server.FixopiaUtil;
import cz.talretro.net.server.action.ActionTool;
import cz.talretro.net.server.http.JerseyConfig;
import cz.talretro.net.server.http.LocaleResolver;
import cz.talretro.net.server.services.AbstractCompanyResource;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.data.ContextableStatusResponse;
import cz.talretro.net.server.services.data.StatusResponse;
import cz.talretro.net.server.http.error.FixopiaIgnoredException;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.core.Variant;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Predek vychytnych mapper.
 */
public abstract class AbstractErrorMapper<T extends Throwable> implements ExceptionMapper<T> {
	private final static Logger LOG = LoggerFactory.getLogger(AbstractErrorMapper.class);

	/**
	 * Request, UriInfo and the servlet request are injected per request by JAX-RS, and toResponse
	 * and the helpers it calls depend on all three.
	 */
	@Context
	Request request;
	@Context
	UriInfo uriInfo;
	@Context
	HttpServletRequest servletRequest;

	/**
	 * The six media types an error can be rendered in; content negotiation in toResponse chooses
	 * only among these.
	 */
	private final static MediaType[] MEDIA_TYPES_SUPPORTING_ERRORS = { MediaType.APPLICATION_JSON_TYPE,
			JerseyConfig.TYPE_JS_TYPE,
			MediaType.APPLICATION_XML_TYPE, MediaType.TEXT_HTML_TYPE,
			JerseyConfig.TYPE_JOBJ_TYPE, MediaType.TEXT_XML_TYPE };

	/**
	 * Built once and shared by all mappers; adding an empty array keeps the same six types, and
	 * add() turns them into one variant per type.
	 */
	static List<Variant> listVariants = Variant.VariantListBuilder.newInstance().mediaTypes(
		(MediaType[]) ArrayUtils.addAll(MEDIA_TYPES_SUPPORTING_ERRORS, new MediaType[] {})).add().build();

	protected BundleAccessor getBundle(Locale locale) {
		return CompanyManager.instance().getBundleAccessorUcto(locale);
	}

	/**
	 * Returns null for any other exception type. For a system type the value is first turned into
	 * a label through the key namedUserType.<value>, so the message shows that label rather than
	 * the raw value.
	 */
	protected String getInvalidUserTypeExceptionMessage(Throwable exception, Locale locale) {
		if (exception instanceof InvalidUserTypeException) {
			InvalidUserTypeException e = (InvalidUserTypeException) exception;
			if (e.isSystemType()) {
				return getBundle(locale).getMessage("systemUserTypeUsed",
					"Typ uživatele '%p' nelze použít. Jedná se o systémové nastavení.",
					new Object[] { getBundle(locale).getLabelTitle("namedUserType." + e.getValue()) });
			} else {
				return getBundle(locale).getMessage("invalidUserTypeUsed", "Neplatná hodnota typu uživatele (= %p).",
					new Object[] { e.getValue() });
			}
		}
		return null;
	}

	/**
	 * Same pattern: for InvalidRootElementException it returns a message naming the offending
	 * element, and for anything else it returns null.
	 */
	protected String getInvalidRootElementExceptionMessage(Throwable exception, Locale locale) {
		if (exception instanceof InvalidRootElementException) {
			return getBundle(locale).getMessage("neplatnyKorenovyElement",
				"Neplatný element \"%p\". Očekávaný element je \"user\" nebo \"userInfo\".",
				new Object[] { ((InvalidRootElementException) exception).getElementName() });
		}
		return null;
	}

	/**
	 * A cookie named lang overrides the request's Accept-Language locale, and the first such
	 * cookie wins; getCookies returns null when the request sent no cookies, hence the check.
	 */
	protected Locale getLocale() {
		if (servletRequest.getCookies() != null) {
			for (Cookie cookie : servletRequest.getCookies()) {
				if ("lang".equals(cookie.getName())) {
					return LocaleResolver.getCookieLocale(cookie.getValue());
				}
			}	
		}
		return servletRequest.getLocale();
	}
	
	/**
	 * JAX-RS lists matched resources with the current one first, so index size()-3 is the third
	 * entry counted from the root; with four matched resources, index 1 is checked. Only when that
	 * entry is a company resource with a usable user context does the response carry the company
	 * id and context; otherwise a plain StatusResponse is built. Both messages use the lang-cookie
	 * locale.
	 */
	public StatusResponse getStatusResponse(T exception, Throwable realException) {
		List<Object> matchedResources = uriInfo.getMatchedResources();
		if (matchedResources != null && matchedResources.size() >= 3
			&& matchedResources.get(matchedResources.size() - 3) instanceof AbstractCompanyResource) {

			AbstractCompanyResource r = (AbstractCompanyResource) matchedResources.get(matchedResources.size() - 3);
			UserContext uc = findUsableUserContext(r);
			if (uc != null) {
				return new ContextableStatusResponse(exception, false, getMessage(exception, realException, getLocale()),
						getDetail(exception), r.getCompanyId(), uc);
			}
		}
		return new StatusResponse(exception, false, getMessage(exception, realException, getLocale()), getDetail(exception));
	}

	/**
	 * Returns null, so the caller falls back to a plain response, when the company database is not
	 * established, when the context has no project, or when getting the context throws; in that
	 * last case the exception is only logged at debug level.
	 */
	private static UserContext findUsableUserContext(AbstractCompanyResource r) {
		if (!r.getDatabaseInfo().isEstablished()) {
			return null;
		}

		try {
			UserContext uc = r.getUserContext();
			return uc.hasProject() ? uc : null;
		} catch (RuntimeException e) {
			LOG.debug("User context of company '{}' is not available for the error response", r.getCompanyId(), e);
			return null;
		}
	}

	/**
	 * @param ex
	 *            vychytana vyjimka
	 * @param cause
	 *            nejhlubsi pricina ex
	 * @param locale
	 *            jazyk
	 * @return text chyby
	 */
	public String getMessage(T ex, Throwable cause, Locale locale) {
		// By default the message is the deepest cause's localized text, not the caught
		// exception's.
		return cause.getLocalizedMessage();
	}

	/**
	 * @param ex
	 *            vychytana vyjimka
	 * @return stavova hlaska
	 */
	public String getDetail(T ex) {
		// No detail by default; subclasses may supply one.
		return null;
	}

	/**
	 * @param ex vychytana vyjimka
	 * @param real pricina ex
	 * @param propazeniChyby zda se maji pouzivat HTTP kody 4xx
	 * @return navratovy kod
	 */
	public abstract int getStatusCode(T ex, Throwable real, boolean propazeniChyby);

	/**
	 * Urcuje template pro error response.
	 * @param ex vychytana vyjimka
	 * @param real pricina ex
	 * @return nazev template
	 */
	public abstract String getTemplate(T ex, Throwable real);

	/**
	 * Follows getCause until it returns null: for A caused by B caused by C the result is C, and
	 * an exception without a cause is returned as is.
	 */
	protected Throwable getRealException(T ex) {
		// ziskam skutecnou chybu
		Throwable real = ex;
		while (real.getCause() != null) {
			real = real.getCause();
		}
		return real;
	}

	public Response toResponse(T exception) {
		// doctu vstup requestu, pokud ho nikdo nevycetl
		try {
			// Any request body still unread is read in 4 KB chunks, discarded and the stream
			// closed before the error response is built; isReady limits this to input that can be
			// read without blocking. An IOException here is ignored and the response is still
			// produced.
			if (servletRequest.getInputStream() != null && servletRequest.getInputStream().isReady()) {
				byte[] buffer = new byte[4 * 1024];
				while (servletRequest.getInputStream().read(buffer) != -1) {
					//nic
				}
				servletRequest.getInputStream().close();
			}
		} catch (IOException e) {
			// neni problem, beru to jako ok a odpovidam dal:)
		}

		// Picks the best match for the Accept header from the six types; null means none of them
		// is acceptable.
		Variant var = request.selectVariant(listVariants);
		Throwable real = getRealException(exception);

		Object entity = getStatusResponse(exception, real);
		// Falls back to XML when negotiation found nothing.
		if (var == null) {
			var = (Variant) Variant.mediaTypes(MediaType.APPLICATION_XML_TYPE).add().build().get(0);
		}
		// For HTML the status response becomes the model of the view /error/<template>, for
		// example /error/404 for a missing company.
		if (var.getMediaType().equals(MediaType.TEXT_HTML_TYPE)) {
			entity = new Viewable("/error/" + getTemplate(exception, real), entity);
		}
		// For the JOBJ type the entity is replaced by the caught exception itself, not by its
		// deepest cause and not by the status response.
		if (var.getMediaType().equals(JerseyConfig.TYPE_JOBJ_TYPE)) {
			entity = exception;
		}

		// Setting no-http-errors turns 4xx propagation off; the flag only reaches getStatusCode,
		// which may ignore it.
		boolean propaguj4xx = !ActionTool.getBoolean(uriInfo, "no-http-errors");
		int status = getStatusCode(exception, real, propaguj4xx);

		logException(status, exception, real);

		// serverove chyby odeslu do Fixopie
		if (status >= 500 && status <= 599 && isNotFixopiaIgnored(real)) {
			// Only codes 500 to 599 are forwarded, and only when the deepest cause is not a
			// FixopiaIgnoredException; the caught exception, not the cause, is what gets sent.
			FixopiaUtil.send(servletRequest, exception);
		}

		return Response.status(status).entity(entity).variant(var).build();
	}

	private void logException(int status, T exception, Throwable real) {
		// 4xx codes log only the caught exception's message at warn level. Every other code,
		// including 5xx and anything outside 400 to 599, logs the deepest cause with its stack
		// trace at error level.
		if (status >= 400 && status <= 499) {
			LOG.warn("Client error occured: {}", exception.getLocalizedMessage());
		} else {
			LOG.error("Server error occurred:", real);
		}
	}

	private boolean isNotFixopiaIgnored(Throwable t) {
		return !(t instanceof FixopiaIgnoredException);
	}

}
