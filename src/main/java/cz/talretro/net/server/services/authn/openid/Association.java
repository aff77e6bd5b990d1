package cz.talretro.net.server.services.authn.openid;

import java.io.Serializable;
import java.util.Base64;

/**
 * Association (shared MAC key) agreed with an OpenID provider. It expires after the max age set
 * from the provider's answer.
 */
public class Association implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sessionType;
	private String associationType;
	private String associationHandle;
	private String macKey;
	private long expiresAt;

	public void setSessionType(String sessionType) {
		this.sessionType = sessionType;
	}

	public void setAssociationType(String associationType) {
		this.associationType = associationType;
	}

	public String getAssociationHandle() {
		return associationHandle;
	}

	public void setAssociationHandle(String associationHandle) {
		this.associationHandle = associationHandle;
	}

	/**
	 * @param macKey the base64 MAC key as the provider sends it
	 */
	public void setMacKey(String macKey) {
		this.macKey = macKey;
	}

	/**
	 * The decoded MAC key, or null when the provider sent none.
	 */
	public byte[] getRawMacKey() {
		return macKey == null ? null : Base64.getDecoder().decode(macKey.trim());
	}

	public void setMaxAge(long maxAgeMillis) {
		this.expiresAt = System.currentTimeMillis() + maxAgeMillis;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() >= expiresAt;
	}

	/**
	 * The MAC key is left out.
	 */
	@Override
	public String toString() {
		return "Association[handle=" + associationHandle + ", type=" + associationType + ", sessionType="
				+ sessionType + "]";
	}
}
