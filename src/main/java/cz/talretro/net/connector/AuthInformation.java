package cz.talretro.net.connector;

import java.io.Serializable;

/**
 * Which login steps a client has to offer: password, one-time code, single sign-on.
 */
public class AuthInformation implements Serializable {
	private static final long serialVersionUID = 1L;

	public boolean usePassword;
	public boolean useOTP;
	public boolean useSSO;

	public AuthInformation() {
	}

	@Override
	public String toString() {
		return "AuthInformation[password=" + usePassword + ", otp=" + useOTP + ", sso=" + useSSO + "]";
	}
}
