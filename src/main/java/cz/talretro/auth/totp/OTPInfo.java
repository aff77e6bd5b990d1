package cz.talretro.auth.totp;

/**
 * Stored one-time password settings of a user: the shared secret (Base32; null when two-factor
 * login is off) and its prefix.
 */
public class OTPInfo {

	public String secret;

	public String prefix;
}
