package cz.talretro.system;

/**
 * Built-in users under which the server itself runs work (e.g. processing of changelog events).
 * Their names are reserved: they are not users of the central database.
 */
public enum FlexiBeeDaemons {

	SYSTEM_USER("system");

	private final String username;

	FlexiBeeDaemons(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * The daemon with the user name, null when the name is not a daemon's.
	 */
	public static FlexiBeeDaemons getByName(String username) {
		for (FlexiBeeDaemons daemon : values()) {
			if (daemon.username.equals(username)) {
				return daemon;
			}
		}
		return null;
	}
}
