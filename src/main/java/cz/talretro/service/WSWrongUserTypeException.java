package cz.talretro.service;

import cz.talretro.api.NamedUserType;

/**
 * The user's type does not allow this kind of access (e.g. a REST API user connecting as an
 * application).
 */
public class WSWrongUserTypeException extends WSNotAuthorizedException {

	private static final long serialVersionUID = -3598893216318049934L;

	private final NamedUserType userType;

	public WSWrongUserTypeException(String username, NamedUserType userType) {
		super(String.format("User '%s' of type %s may not access this way", username, userType));
		this.userType = userType;
	}

	public NamedUserType getUserType() {
		return userType;
	}
}
