package cz.talretro.api;

import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.UserInfo;

import java.util.List;

import javax.ws.rs.core.SecurityContext;

/**
 * Evidence UzivatelEvidence of the company engine.
 */
public interface UzivatelEvidence extends Evidence<Object> {

	void addUserToCurrentCompany(RequestContext requestContext, SecurityContext securityContext, String username) throws WSBusinessException;

	/** @return whether the user with the username can change the password */
	boolean canChangePassword(RequestArgs args, String username);

	/** @return whether the password of the user record can be changed */
	boolean canChangePassword(RequestArgs args, Object uzivatel);

	/** @return users of the other companies of the logged user that are not users of this company */
	List<UserInfo> fromOtherCompanies(RequestContext requestContext, SecurityContext securityContext) throws WSBusinessException;

	boolean getNeedPreviousPasswordBeforeChange(Object uzivatel, String usernameLoggedIn);

	void removeUserAccessFromCurrentCompany(RequestContext requestContext, SecurityContext securityContext, String username) throws WSBusinessException;
}
