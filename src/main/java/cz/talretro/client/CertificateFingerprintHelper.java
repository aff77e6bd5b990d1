package cz.talretro.client;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Certificate chains and fingerprints of TLS peers.
 */
public final class CertificateFingerprintHelper {

	private CertificateFingerprintHelper() {
	}

	/**
	 * The X.509 chain that the peer presented, null when it presented none.
	 */
	public static X509Certificate[] getCertChain(SSLSession session) {
		final Certificate[] certs;
		try {
			certs = session.getPeerCertificates();
		} catch (SSLPeerUnverifiedException e) {
			return null;
		}
		if (certs == null || certs.length == 0) {
			return null;
		}
		final X509Certificate[] result = new X509Certificate[certs.length];
		for (int i = 0; i < certs.length; i++) {
			if (!(certs[i] instanceof X509Certificate)) {
				return null;
			}
			result[i] = (X509Certificate) certs[i];
		}
		return result;
	}

	/**
	 * SHA-1 of the certificate's DER encoding, lower-case hex without separators.
	 */
	public static String getSha1Fingerprint(X509Certificate cert) throws CertificateEncodingException {
		return DigestUtils.sha1Hex(cert.getEncoded());
	}
}
