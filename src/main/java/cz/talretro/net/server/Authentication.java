/*
 * Decides who may act on passwords and OTP secrets, grades new passwords, and authenticates
 * callers either by password, OTP or refresh token, or by an existing session. Password changes go
 * through getUserForPasswordChange, which both checks permission and resolves the target user, so
 * canChangeUsersPassword and changeUserPassword always agree. Session checks in doAuthenticate
 * accept a flagged server authenticator only if it is the object PreferredAuthenticator returns.
 * Any other authenticator must match a session in the AuthSessionRegistry for the current
 * instance. HTTP login attempts are logged with outcome, user type and client address.
 */
package cz.talretro.net.server;

import cz.talretro.auth.Auth;
import cz.talretro.auth.totp.OTPInfo;
import cz.talretro.client.KonektorAuthenticator;
import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.PreferredAuthenticator;
import cz.talretro.net.connector.ServerAuthenticator;
import cz.talretro.net.server.cloud.Cloud;
import cz.talretro.net.server.cloud.InstanceNameProvider;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.UserAuthenticationFacade;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.data.AuthSessionInfo;
import cz.talretro.net.server.tcp.AuthSessionRegistry;
import cz.talretro.service.WSBlockedException;
import cz.talretro.service.WSNotAuthorizedException;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSStringUtils;
import cz.talretro.vo.UserInfo;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Authentication {
	private static final Logger LOG = LoggerFactory.getLogger(Authentication.class);

	private final Auth authService;
	private final CentralServerDatabase centralServerDatabase;
	private final InstanceNameProvider instanceNameProvider;


	public Authentication(Auth authService, CentralServerDatabase centralServerDatabase,
						  InstanceNameProvider instanceNameProvider) {
		this.authService = authService;
		this.centralServerDatabase = centralServerDatabase;
		this.instanceNameProvider = instanceNameProvider;
	}


	public String encryptPassword(String plain) {
		return authService.encryptPassword(plain);
	}

	/**
	 * Returns the user whose password may be changed, or null when the change is not allowed. A
	 * case-insensitive username match counts as changing one's own password. Changing another
	 * user's password needs the change-password right plus either the same license group, or
	 * manage-all rights and membership in the default group. authService.canChangePassword is
	 * checked in both cases, so it can block a self change too.
	 */
	private UserInfo getUserForPasswordChange(String username, UserInfo currentUser) {
		UserInfo changingFor = currentUser;
		boolean changingMyself = false;
		if (currentUser.getUsername().equalsIgnoreCase(username)) {
			changingMyself = true;
		} else {	
			changingFor = this.centralServerDatabase.findUser(username);
			if (changingFor == null) {
				return null;
			}
		}		
		if (!authService.canChangePassword(username)) {
			return null;
		}
		if (changingMyself) {
			return changingFor;
		}
		
		if (currentUser.isChangePassword()) {
			if (currentUser.getLicenseGroup().equals(changingFor.getLicenseGroup())) {
				return changingFor;	
			} else if (currentUser.isManageAll() && this.centralServerDatabase.isUserInDefaultGroup(currentUser)) {			
				return changingFor;
			}
		}
		return null;
	}

	public boolean canChangeUsersPassword(String username, UserInfo currentUser) {
		UserInfo changingFor = getUserForPasswordChange(username, currentUser);
		return changingFor != null;
	}

	/**
	 * Two-phase auth counts as on only when an OTP record exists and holds a secret.
	 * changeOtpForUser sets the secret to null, which turns it off.
	 */
	public boolean isTwoPhaseAuthEnabled(String username) {
		OTPInfo info = centralServerDatabase.fetchOTPInfo(username);
		if (info == null) {
			return false;
		}
		return info.secret != null;
	}

	public void changeOtp(UserInfo currentUser, String secret) {
		OTPInfo otpInfo = new OTPInfo();
		otpInfo.secret = secret;

		centralServerDatabase.changeOTP(currentUser, otpInfo);
	}
	
	/**
	 * Clears another user's OTP secret, which switches off their two-phase auth. Permission rests
	 * on authService.canChangePassword and the caller's change-password right; an unknown username
	 * is ignored without error.
	 */
	public void changeOtpForUser(String username, UserInfo currentUser) throws WSNotAuthorizedException {
		if (!authService.canChangePassword(username)) {
			throw new WSNotAuthorizedException();
		}
		if (!currentUser.isChangePassword()) {
			throw new WSNotAuthorizedException();
		}
		// resetting one's own OTP is not allowed here
		if (WSStringUtils.equals(username, currentUser.getUsername())) {
			throw new WSNotAuthorizedException();
		}
		
		UserInfo userInfo = centralServerDatabase.findUser(username);
		
		if (userInfo != null) {
			OTPInfo otpInfo = new OTPInfo();
			otpInfo.secret = null;

			centralServerDatabase.changeOTP(userInfo, otpInfo);
		}
	}	
	
	/**
	 * Returns silently when the caller may not change this password or the new one scores 0.
	 * Otherwise it stores the encrypted password for the resolved user.
	 */
	public void changeUserPassword(String username, String newPassword, UserInfo currentUser) {
		UserInfo changingFor = getUserForPasswordChange(username, currentUser);
		if (changingFor == null) {
			return;
		}
		if (verifyPasswordQuality(username, newPassword, currentUser) == 0) {
			return;
		}
		String encryptedPassword = encryptPassword(newPassword);
		centralServerDatabase.changeUserPassword(changingFor, encryptedPassword);
	}

	/**
	 * Returns 0 for a rejected password and a positive score otherwise. The password is trimmed
	 * first, so surrounding spaces do not count toward its length. It is rejected when null,
	 * empty, equal to the username ignoring case, or shorter than the company minimum. Length over
	 * 8 adds one, length over 15 adds one, and containing a digit adds one. For example,
	 * "abcdefgh12" (10 characters) scores 1 + 1 + 1 = 3, if the minimum allows it.
	 */
	public int verifyPasswordQuality(String username, String password, UserInfo currentUser) {
		if (password == null) {
			return 0;
		}
		password = password.trim();
		if (password.isEmpty()) {
			return 0;
		}
		if (password.equalsIgnoreCase(username)) {
			return 0;
		}
		int minimumPasswordSize = CompanyManager.instance().getContextFactory().getPasswordMinimumSize();
		if (password.length() < minimumPasswordSize) {
			return 0;
		}
		int quality = 1;
		if (password.length() > 8) {
			quality++;
		}
		if (password.length() > 15) {
			quality++;
		}
		if (password.matches(".*[0-9].*")) {
			quality++;
		}
		if (quality > 5) {
			quality = 5;
		}
		return quality;
	}


	public UserInfo authenticate(Authenticator authenticator) throws WSNotAuthorizedException {
		doAuthenticate(authenticator);
		return getUserInfo(authenticator);
	}

	/**
	 * Prefers user info already carried by the authenticator and falls back to a database lookup
	 * by username, which can yield null.
	 */
	public UserInfo getUserInfo(Authenticator authenticator) {
		if (authenticator.getUserInfo() != null) {
			return authenticator.getUserInfo();
		}
		return this.centralServerDatabase.findUser(authenticator.getUser());
	}

	public void authenticateVoid(Authenticator authenticator) throws WSNotAuthorizedException {
		doAuthenticate(authenticator);
	}

	/**
	 * The authenticator's refresh-token flag selects either validity-date checking or the
	 * password, OTP and time check. A false result from either becomes WSNotAuthorizedException.
	 */
	public void authenticate(UserAuthenticationFacade userInfoFacade, KonektorAuthenticator authenticator)
			throws WSNotAuthorizedException, WSBlockedException {
		boolean authenticated = false;
		if (!authenticator.isForRefreshToken()) { 
			authenticated = authService.authenticate(userInfoFacade, authenticator.getPassword(),
					authenticator.getOTP(), authenticator.getTime());
		} else {
			authenticated = authService.authenticateRefresh(userInfoFacade, authenticator.getValidTill());
		}
		
		if (!authenticated) {
			throw new WSNotAuthorizedException();
		}
	}

	/**
	 * init runs before authentication so the facade is ready for it. The finally block logs every
	 * attempt, including when init or authentication throws. A missing user info is logged with
	 * the type "INVALID".
	 */
	public void authenticate(UserAuthenticationFacade userInfoFacade, KonektorAuthenticator authenticator,
		HttpServletRequest request) throws WSNotAuthorizedException, WSBlockedException {
		boolean success = false;
		try {
			userInfoFacade.init();

			authenticate(userInfoFacade, authenticator);

			success = true;
		} finally {
			Optional<UserInfo> userInfo = Optional.ofNullable(userInfoFacade.getUserInfo());
			LOG.info("{} login attempt for {} user '{}' @ instance '{}' from: {}",
				success ? "Successful" : "Failed",
				userInfo.map(UserInfo::getUserType).map(Enum::toString).orElse("INVALID"),
				userInfoFacade.getUsername(),
				instanceNameProvider.getCurrent(),
				getClientAddress(request));
		}
	}

	/**
	 * Uses a forwarded address only in cloud mode, and only when a Via header marks the request as
	 * proxied. It takes the last X-Forwarded-For header, then the last comma-separated entry
	 * within it; a header "A, B" yields "B". A blank entry falls back to the socket's remote
	 * address.
	 */
	private String getClientAddress(HttpServletRequest request) {
		if (Cloud.isCloud() && null != request.getHeader("Via")) {
			// For proxied requests, we check the X-Forwarded-For header, in particular last address in the chain.
			List<String> fwdHeaders = Collections.list(request.getHeaders("X-Forwarded-For"));
			if (!fwdHeaders.isEmpty()) {
				String fwdHeader = fwdHeaders.get(fwdHeaders.size() - 1);
				// The X-Forwarded-For header can contain multiple comma-separated values.
				String address = StringUtils.trimToNull(fwdHeader.substring(fwdHeader.lastIndexOf(',') + 1));
				if (null != address) {
					return address;
				}
			}
		}
		return request.getRemoteAddr();
	}

	/**
	 * There are two paths. An authenticator flagged as server-authenticated or already
	 * authenticated is accepted only if it is the same instance PreferredAuthenticator.get returns
	 * (identity, not equals), so a copy carrying the flags is rejected. Any other authenticator
	 * must hold a session id that is valid for the current instance. On success, a
	 * ServerAuthenticator is marked as already authenticated, which sends it down the first path
	 * on later calls.
	 */
	private void doAuthenticate(Authenticator authenticator) throws WSNotAuthorizedException {
		boolean authenticated = false;

		if (authenticator instanceof ServerAuthenticator
				&& (((ServerAuthenticator) authenticator).isServerAuth()
				|| ((ServerAuthenticator) authenticator).isAlreadyAuthenticated())) {
			Authenticator trusted = PreferredAuthenticator.get();
			if (trusted != authenticator) {
				LOG.warn("Rejecting ServerAuthenticator with serverAuth/alreadyAuthenticated flag that did not originate from PreferredAuthenticator (likely forged remote authenticator)");
				throw new WSNotAuthorizedException();
			}
			authenticated = true;
		} else {
			AuthSessionInfo asi = ((AuthSessionRegistry) FlexiContainer.getMainComponent(AuthSessionRegistry.class))
					.isSessionValid(instanceNameProvider.getCurrent(), authenticator.getAuthSessionId(), true);
			if (asi != null) {
				// A valid session owned by a different user is rejected as a collision instead of
				// being accepted for the caller.
				if (!authenticator.getUser().equals(asi.getUsername())) {
					LOG.warn(String.format("Collision while authenticate user '%s' with session '%s' that belongs to user '%s'.",
							authenticator.getUser(), asi.getAuthSessionId(), asi.getUsername()));
					throw new WSNotAuthorizedException("Session ID collision");
				}
				authenticated = true;
				if (authenticator instanceof ServerAuthenticator) {
					((ServerAuthenticator) authenticator).setAlreadyAuthenticated(true);
				}
			}
		}

		if (!authenticated) {
			throw new WSNotAuthorizedException();
		}
	}

	/**
	 * Throws a plain RuntimeException when the authenticator is null, has no user, or has no
	 * session id and is not a ServerAuthenticator. A ServerAuthenticator may omit the session id.
	 */
	public static void checkAuthenticatorAndThrowRemote(Authenticator authenticator) {
		if (authenticator == null || ((authenticator.getAuthSessionId() == null)
				&& !(authenticator instanceof ServerAuthenticator)) || authenticator.getUser() == null) {
			throw new RuntimeException("Authentication data not provided");
		}
	}

}
