/*
 * Jersey provider that builds a new Formats for each injection from the locale LocaleResolver
 * finds in the request, so requests never share formatter instances.
 */
package cz.talretro.net.server.http;

import com.sun.jersey.api.core.HttpContext;

import java.util.Locale;

import javax.ws.rs.ext.Provider;

@Provider
public class FormatsProvider extends AbstractInjectableProvider<Formats> {

	public static Formats createFormats(Locale locale) {
		return new Formats(locale);
	}

	public FormatsProvider() {
		super(Formats.class);
	}

	@Override
	public Formats getValue(HttpContext c) {
		return createFormats(LocaleResolver.getLocale(c.getRequest()));
	}
}
