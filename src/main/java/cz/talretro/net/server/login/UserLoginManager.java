/*
 * Declares the login and session contract for the server: authenticating a user, including by
 * single-sign-on token, into an Authenticator for a given client type, creating sessions, admin
 * checks on an HTTP request, company entry, database credential setup, login-name normalization,
 * logout, named-user limits, password-reset and refresh tokens, and last-login and last-API date
 * updates. Only signatures are given here, so what each step stores or checks is up to the
 * implementation.
 */
package cz.talretro.net.server.login;

import cz.talretro.api.UnauthorizedException;
import cz.talretro.client.KonektorAuthenticator;
import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.ClientType;
import cz.talretro.net.connector.RefreshToken;
import cz.talretro.service.WSNotAuthorizedException;
import cz.talretro.service.WSServerStateException;
import cz.talretro.util.PaymentRequiredException;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.UserInfo;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

public interface UserLoginManager {

	/**
	 * Both authenticate methods either return an Authenticator or throw the checked
	 * WSNotAuthorizedException, while createUserSession declares no checked exception.
	 */
	Authenticator authenticate(KonektorAuthenticator konektorAuthenticator, ClientType clientType) throws WSNotAuthorizedException;
	Authenticator authenticateSSO(String token, ClientType clientType) throws WSNotAuthorizedException;
	Authenticator createUserSession(UserInfo userInfo, ClientType clientType, boolean newSession);
	void instanceAdminAuth(HttpServletRequest request) throws UnauthorizedException;
	void userAuthenticated(UserInfo userInfo, ClientType clientType) throws PaymentRequiredException;
	void userEnteringCompany(UserInfo userInfo, String firmKnox);
	String setupDbPasswordIfEmpty(UserInfo userInfo, String password);
	void setupDbUsernameIfEmpty(UserInfo userInfo);
	String normalizeLoginName(String loginName);
	void logoutUser(String user, String sessionId);
	void limitNamedUsers(OpaqueId userId, String knox);
	String generateResetToken();
	Date generateResetTokenValidTo();
	void clearResetTokenByUserInfo(UserInfo userInfo);
	/**
	 * DateTimeParseException is unchecked, so callers must be ready for a malformed client time
	 * even though the compiler does not force a catch.
	 */
	LocalDateTime parseClientTime(HttpHeaders headers) throws DateTimeParseException;
	RefreshToken generateRefreshToken(String user) throws WSServerStateException;
	void clearRefreshToken(String refreshToken);
	void updateLastLoginDate(String loginName);
	void updateLastApiDate(String loginName);

}
