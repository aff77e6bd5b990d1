package cz.talretro.api;


/**
 * What happens to the other sessions of a user who logs in elsewhere (server setting
 * REMOTE_LOGOUT_MODE): they are marked obsolete (the user is asked), or logged out at once.
 */
public enum RemoteLogoutMode {
	OBSOLETE,
	LOGOUT;

	/**
	 * @return the mode of the setting value; OBSOLETE for null or an unknown value
	 */
	public static RemoteLogoutMode from(String value) {
		if (value != null) {
			for (RemoteLogoutMode mode : values()) {
				if (mode.name().equalsIgnoreCase(value.trim())) {
					return mode;
				}
			}
		}
		return OBSOLETE;
	}
}
