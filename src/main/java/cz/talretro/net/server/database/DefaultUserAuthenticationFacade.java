/*
 * Authenticates a user against the central server database, identified either by a refresh token's
 * UUID or by a username. The constructors only store the key, so init() must run first. It loads
 * the UserAuth record, sets id, and on the token path also sets username. The verify and
 * availability methods then read that cached record. verifyPassword, verifyOtp and
 * isRefreshTokenValid dereference userAuth without a null check, so they need a successful init().
 */
package cz.talretro.net.server.database;

import cz.talretro.auth.AuthDefault;
import cz.talretro.auth.totp.OTPInfo;
import cz.talretro.auth.totp.OTPVerificator;
import cz.talretro.net.connector.RefreshToken;
import cz.talretro.service.WSBlockedException;
import cz.talretro.service.WSNotAuthorizedException;
import cz.talretro.vo.UserAuth;
import cz.talretro.vo.UserInfo;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class DefaultUserAuthenticationFacade implements UserAuthenticationFacade {

    private String username;
    private RefreshToken refreshToken;
    private final String uuid;
    private final CentralServerDatabase centralServerDatabase;
    private final DbNameMangling dbNameMangling;

    private UserAuth userAuth;

    /**
     * Stays -1 until init() loads the user record.
     */
    private int id = -1;

    public DefaultUserAuthenticationFacade(RefreshToken refreshToken, CentralServerDatabase centralServerDatabase, DbNameMangling dbNameMangling) throws WSNotAuthorizedException {
        this.refreshToken = refreshToken;
        this.centralServerDatabase = centralServerDatabase;
        this.dbNameMangling = dbNameMangling;
        this.uuid = refreshToken.getUuid();
    }

    public DefaultUserAuthenticationFacade(String username, CentralServerDatabase centralServerDatabase, DbNameMangling dbNameMangling) throws WSNotAuthorizedException   {
        if (username == null) {
            throw new NullPointerException("username is null");
        } else {
            this.username = username;
            this.centralServerDatabase = centralServerDatabase;
            this.dbNameMangling = dbNameMangling;
            this.uuid = null;
        }
    }

    /**
     * uuid is non-null only when the object was built from a refresh token, so that case looks the
     * user up by UUID. Otherwise it looks the user up by username. Both paths throw
     * WSNotAuthorizedException when no record matches.
     */
    @Override
    public void init() throws WSNotAuthorizedException {
        if (uuid != null) {
            fetchUserInfoByUuid(uuid);
        } else {
            fetchUserInfo(username);
        }
    }

    private void fetchUserInfo(final String username) throws WSNotAuthorizedException {
        userAuth = centralServerDatabase.findUserAuth(username);
        if (userAuth == null) {
            throw new WSNotAuthorizedException("Username is invalid");
        } else {
            id = userAuth.getInfo().getId();
        }
    }

    /**
     * Also copies the username from the record, because the token constructor leaves it unset.
     */
    private void fetchUserInfoByUuid(final String uuid) throws WSNotAuthorizedException {
        final Optional<UserAuth> userOpt = centralServerDatabase.findUserAuthByUuid(uuid);
        if (userOpt.isPresent()) {
            userAuth = userOpt.get();
            id = userAuth.getInfo().getId();
            username = userAuth.getInfo().getUsername();
        } else {
            throw new WSNotAuthorizedException("UUID is invalid");
        }
    }

    private void checkId(UserInfo ui) {
        if (id != ui.getId()) {
            throw new IllegalArgumentException(String.format("Given userInfo's ID has changed from %d to %d", id, ui.getId()));
        }
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public boolean userExists() {
        return getUserInfo() != null;
    }

    @Override
    public UserInfo getUserInfo() {
        return this.userAuth == null ? null : this.userAuth.getInfo();
    }

    /**
     * With no stored password the check fails. When encryptPasswordForVerification returns a
     * value, that value is compared with the stored password ignoring case. When it returns null,
     * the stored password must equal the supplied value exactly.
     */
    @Override
    public boolean verifyPassword(String urlPwHash) {
        String internalPassword = userAuth.getPassword();
        if (internalPassword == null) {
            return false;
        }

        String internalPwHashed = AuthDefault.encryptPasswordForVerification(urlPwHash, internalPassword);
        if (internalPwHashed != null) {
            return internalPassword.equalsIgnoreCase(internalPwHashed);
        } else {
            return internalPassword.equals(urlPwHash);
        }
    }

    /**
     * A user with no OTP secret passes with any code, so the code is only checked once a secret is
     * set.
     */
    @Override
    public boolean verifyOtp(String otpCode) {
        OTPInfo otpInfo = userAuth.getOtp();
        if (otpInfo.secret == null ) {
            return true;

        }
        OTPVerificator otpVerificator = new OTPVerificator();
        return otpVerificator.verifyOTP(otpInfo.secret, otpCode);
    }

    /**
     * Returns false unless the stored token reports a valid token. Otherwise it hashes the
     * constructor's plain token against the stored hash and compares the result with that hash,
     * with null-safe equality.
     */
    @Override
    public boolean isRefreshTokenValid() {
        RefreshToken sToken = userAuth.getToken();
        if(sToken.hasValidToken()) {
            String tokenHash = AuthDefault.encryptPasswordForVerification(refreshToken.getPlainToken(), sToken.getHashedToken());
            return StringUtils.equals(tokenHash, sToken.getHashedToken());
        }
        return false;
    }

    /**
     * A missing record gives false. A blocked user raises WSBlockedException with the block text
     * instead, so callers can tell the two cases apart.
     */
    @Override
    public boolean isUserAvailable() throws WSBlockedException {
        if (userAuth == null) {
            return false;
        }
        if (userAuth.getInfo().isBlocked()) {
            throw new WSBlockedException(userAuth.getInfo().getBlockedText());
        }
        return true;
    }

}
