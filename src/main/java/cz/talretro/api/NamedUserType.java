package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Licence type of a user. NORMAL and READ_ONLY are named users that need a registration e-mail;
 * REST_API users may use the API only; AUTOMATIC gets its type from the licence at login.
 */
public enum NamedUserType {
	AUTOMATIC,
	NORMAL,
	READ_ONLY,
	REST_API,
	REST_API_INACTIVE;

	/**
	 * @return type of a user that lost its licence: REST_API users become REST_API_INACTIVE,
	 *         other users AUTOMATIC
	 */
	public NamedUserType inactivate() {
		return isRestApi(this) ? REST_API_INACTIVE : AUTOMATIC;
	}

	public static boolean isRestApi(NamedUserType userType) {
		return userType == REST_API || userType == REST_API_INACTIVE;
	}

	/**
	 * @return true for a type with a required registration e-mail when the e-mail is blank
	 */
	public static boolean isRegistrationEmailMissing(NamedUserType userType, String email) {
		return isRegistrationEmailRequired(userType) && (email == null || email.trim().isEmpty());
	}

	/**
	 * @return true when the registration e-mail of a type that requires it would be cleared
	 */
	public static boolean isRegistrationEmailRemoved(NamedUserType userType, String oldEmail, String newEmail) {
		return isRegistrationEmailRequired(userType) && oldEmail != null && !oldEmail.trim().isEmpty()
				&& (newEmail == null || newEmail.trim().isEmpty());
	}

	private static boolean isRegistrationEmailRequired(NamedUserType userType) {
		return userType == NORMAL || userType == READ_ONLY;
	}

	/**
	 * @return the type of the name (any letter case); AUTOMATIC for null or an unknown name
	 */
	public static NamedUserType safeValueOf(String name) {
		if (name != null) {
			for (NamedUserType type : values()) {
				if (type.name().equalsIgnoreCase(name.trim())) {
					return type;
				}
			}
		}
		return AUTOMATIC;
	}

	/**
	 * Parses a type given by a user. REST_API_INACTIVE is set by the system only.
	 *
	 * @throws WSBusinessException for an unknown or a system type, with a localized message
	 */
	public static NamedUserType fromString(String value, BundleAccessor bundleAccessor) throws WSBusinessException {
		String v = value == null ? "" : value.trim();
		for (NamedUserType type : values()) {
			if (type.name().equalsIgnoreCase(v)) {
				if (type == REST_API_INACTIVE) {
					throw new WSBusinessException(bundleAccessor.getMessage("systemUserTypeUsed",
							"Typ uživatele '%p' nelze použít. Jedná se o systémové nastavení.",
							new Object[] { bundleAccessor.getLabelTitle("namedUserType." + type.name()) }));
				}
				return type;
			}
		}
		throw new WSBusinessException(bundleAccessor.getMessage("invalidUserTypeUsed", "Neplatná hodnota typu uživatele (= %p).",
				new Object[] { value }));
	}
}
