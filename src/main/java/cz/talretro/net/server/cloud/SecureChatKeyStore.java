/*
 * Static holder for a certificate byte array and a key store, both set from outside and read back
 * through getters. The certificate and key store password getters return the same constant array.
 */
package cz.talretro.net.server.cloud;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;

public final class SecureChatKeyStore {

	public static final char[] LOADBAL_KEY_STORE_PASSWORD = "".toCharArray();
	private static byte[] certificate;
	private static KeyStore loadbalKeyStore;

	public static InputStream asInputStream() {
		// Each call wraps the current bytes in a new stream. ByteArrayInputStream does not copy
		// the array, so later changes to it show through.
		return new ByteArrayInputStream(certificate);
	}

	public static void setCertificate(byte[] certificate) {
		SecureChatKeyStore.certificate = certificate;
	}

	public static KeyStore getLoadbalKeyStore() {
		return loadbalKeyStore;
	}

	public static void setLoadbalKeyStore(KeyStore loadbalKeyStore) {
		SecureChatKeyStore.loadbalKeyStore = loadbalKeyStore;
	}

	public static char[] getCertificatePassword() {
		return LOADBAL_KEY_STORE_PASSWORD;
	}
	
	public static char[] getKeyStorePassword() {
		return LOADBAL_KEY_STORE_PASSWORD;
	}

	private SecureChatKeyStore() {
	}
	
}
