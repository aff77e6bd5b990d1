/*
 * Checked exception that carries the target URL of a permanent redirect; the URL given to the
 * constructor is returned unchanged by getNewUrl and is also embedded in the localized message.
 */
package cz.talretro.net.server.exception;

/**
 * raised as indicator of HTTP status code 301 or 308.
 * 
 *
 */
public class HookRedirectedException extends HookFiringException {
	private static final long serialVersionUID = -7990201557655648125L;

	private String newUrl;

	public HookRedirectedException(String newUrl) {
		this.newUrl = newUrl;
	}

	public String getNewUrl() {
		return newUrl;
	}

	@Override
	public String getLocalizedMessage() {
		return "hook permanently redirected to " + newUrl;
	}
}
