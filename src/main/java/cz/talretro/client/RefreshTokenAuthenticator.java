package cz.talretro.client;

import cz.talretro.net.connector.RefreshToken;

/**
 * Authenticates by a refresh token that the web client received at its last login.
 */
public class RefreshTokenAuthenticator extends KonektorAuthenticator {

	private static final long serialVersionUID = 1L;

	public RefreshTokenAuthenticator(RefreshToken refreshToken) {
		super(refreshToken.getUsername(), null);
		this.refreshToken = refreshToken;
		this.validTill = refreshToken.getExpiryDate() != null ? refreshToken.getExpiryDate().getTime() : 0L;
	}

	@Override
	public boolean isForRefreshToken() {
		return true;
	}
}
