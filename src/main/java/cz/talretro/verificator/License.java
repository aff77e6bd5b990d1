package cz.talretro.verificator;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * A signed license as stored: the license data (UTF-8 properties), the signature over exactly
 * those bytes, and the signer's certificate chain (signer first) up to the license CA. In PEM form
 * the parts are the blocks LICENSE, SIGNATURE and CERTIFICATE, in this order.
 */
public final class License {

	static final String PEM_LICENSE = "LICENSE";
	static final String PEM_SIGNATURE = "SIGNATURE";
	static final String PEM_CERTIFICATE = "CERTIFICATE";

	private final byte[] data;
	private final byte[] signature;
	private final List<X509Certificate> certificates;

	License(byte[] data, byte[] signature, List<X509Certificate> certificates) {
		this.data = data;
		this.signature = signature;
		this.certificates = Collections.unmodifiableList(certificates);
	}

	/**
	 * The signed license data (java.util.Properties text, UTF-8).
	 */
	public byte[] getData() {
		return data.clone();
	}

	byte[] getSignature() {
		return signature.clone();
	}

	List<X509Certificate> getCertificates() {
		return certificates;
	}

	/**
	 * The license in its stored PEM form.
	 */
	public byte[] toBytes() {
		try (StringWriter out = new StringWriter(); PemWriter pem = new PemWriter(out)) {
			pem.writeObject(new PemObject(PEM_LICENSE, data));
			pem.writeObject(new PemObject(PEM_SIGNATURE, signature));
			for (X509Certificate certificate : certificates) {
				pem.writeObject(new PemObject(PEM_CERTIFICATE, certificate.getEncoded()));
			}
			pem.flush();
			return out.toString().getBytes(StandardCharsets.US_ASCII);
		} catch (IOException | CertificateEncodingException e) {
			throw new IllegalStateException("License cannot be encoded", e);
		}
	}
}
