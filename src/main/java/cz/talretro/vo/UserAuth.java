package cz.talretro.vo;

import cz.talretro.auth.totp.OTPInfo;
import cz.talretro.net.connector.RefreshToken;

/**
 * What authenticating a user needs: the user, the stored password hash, the OTP secret and the
 * refresh token. Holds secrets, so it is neither serializable nor printed.
 */
public class UserAuth {

	private final UserInfo info;
	private final String password;
	private final OTPInfo otp;
	private final RefreshToken token;

	public UserAuth(UserInfo info, String password, OTPInfo otp, RefreshToken token) {
		this.info = info;
		this.password = password;
		this.otp = otp;
		this.token = token;
	}

	public UserInfo getInfo() {
		return info;
	}

	/** The stored (hashed) password. */
	public String getPassword() {
		return password;
	}

	public OTPInfo getOtp() {
		return otp;
	}

	public RefreshToken getToken() {
		return token;
	}
}
