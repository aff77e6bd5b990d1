/*
 * Not-authorized exception raised with the authentication session and the user it concerns; both
 * are stored as passed, without checks, so a handler can read them back through the getters.
 */
package cz.talretro.service;

import cz.talretro.net.server.services.data.AuthSessionInfo;
import cz.talretro.vo.UserInfo;

public class ObsoleteAuthSessionException extends WSNotAuthorizedException {

    public ObsoleteAuthSessionException(AuthSessionInfo asi, UserInfo userInfo) {
        super();
        this.authSessionInfo = asi;
        this.userInfo = userInfo;
    }
	
	private static final long serialVersionUID = 6670293179145853661L;
	
	private AuthSessionInfo authSessionInfo;
	
	private UserInfo userInfo;

	/**
	 * @return the authSessionInfo
	 */
	public AuthSessionInfo getAuthSessionInfo() {
		return authSessionInfo;
	}
	
	/**
	 * @return the userInfo
	 */
	public UserInfo getUserInfo() {
		return userInfo;
	}

}
