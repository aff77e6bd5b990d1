package cz.talretro.net.server.http.error;

/**
 * The licence does not allow the request (expired or blocked licence). Unchecked, so the licence
 * check cannot be swallowed on the way; LicenseExpiredExceptionMapper answers it with 403.
 */
public class LicenseExpiredException extends RuntimeException {

	private static final long serialVersionUID = 2829349460716123456L;

	public LicenseExpiredException(String message) {
		super(message);
	}
}
