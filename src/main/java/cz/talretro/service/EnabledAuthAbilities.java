package cz.talretro.service;

/**
 * Static access to the AuthAbilities of the server, set once at start. Before it is set every
 * ability is refused.
 */
public final class EnabledAuthAbilities {

	private static volatile AuthAbilities delegate;

	private EnabledAuthAbilities() {
		// no instance
	}

	public static void setDelegate(AuthAbilities authAbilities) {
		delegate = authAbilities;
	}

	public static AuthAbilities getDelegate() {
		return delegate;
	}

	public static boolean createUser() {
		final AuthAbilities abilities = delegate;
		return abilities != null && abilities.createUser();
	}

	public static boolean deleteUser() {
		final AuthAbilities abilities = delegate;
		return abilities != null && abilities.deleteUser();
	}

	public static boolean changePassword() {
		final AuthAbilities abilities = delegate;
		return abilities != null && abilities.changePassword();
	}
}
