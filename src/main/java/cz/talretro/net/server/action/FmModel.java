/*
 * Template model map that also carries the company id and user context it was created for,
 * exposing them through the Companyable and UserContextable interfaces.
 */
package cz.talretro.net.server.action;

import cz.talretro.api.UserContext;

import java.util.HashMap;

public final class FmModel extends HashMap<String, Object> implements Companyable, UserContextable {
	private final String companyId;
	private final UserContext userContext;

	public FmModel(String companyId, UserContext userContext) {
		this.companyId = companyId;
		this.userContext = userContext;
	}

	@Override
	public String getCompanyId() {
		return companyId;
	}

	@Override
	public UserContext getUserContext() {
		return userContext;
	}
}
