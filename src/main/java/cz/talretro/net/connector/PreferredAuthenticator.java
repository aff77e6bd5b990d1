package cz.talretro.net.connector;

/**
 * The authenticator of the request that the current thread serves. The server sets it when a
 * request is authenticated and removes it when the request ends.
 */
public final class PreferredAuthenticator {
	private static final ThreadLocal<Authenticator> CURRENT = new ThreadLocal<>();

	private PreferredAuthenticator() {
	}

	public static Authenticator get() {
		return CURRENT.get();
	}

	public static void set(Authenticator authenticator) {
		CURRENT.set(authenticator);
	}

	public static void remove() {
		CURRENT.remove();
	}
}
