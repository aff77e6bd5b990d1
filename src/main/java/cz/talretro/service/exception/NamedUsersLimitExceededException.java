package cz.talretro.service.exception;

import cz.talretro.api.NamedUserType;
import cz.talretro.service.WSBusinessException;

/**
 * Creating or changing the user would exceed the license's limit of named users of the type.
 */
public class NamedUsersLimitExceededException extends WSBusinessException {

	private static final long serialVersionUID = -5094185540963990375L;

	private final NamedUserType userType;
	private final int limit;

	public NamedUsersLimitExceededException(NamedUserType userType, int limit) {
		super(String.format("License limit of named users of type %s (%d) exceeded", userType, limit));
		this.userType = userType;
		this.limit = limit;
	}

	public NamedUserType getUserType() {
		return userType;
	}

	public int getLimit() {
		return limit;
	}
}
