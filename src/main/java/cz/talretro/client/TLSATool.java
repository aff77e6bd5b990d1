package cz.talretro.client;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;

import org.apache.commons.codec.binary.Hex;

/**
 * DNS TLSA records (RFC 6698) for the server's certificate, with certificate usage 3 (DANE-EE:
 * the record matches the server's own certificate).
 */
public final class TLSATool {

	/** Certificate usage DANE-EE. */
	public static final int USAGE_DOMAIN_ISSUED = 3;

	private TLSATool() {
	}

	/**
	 * Matching type: how the selected data are compared.
	 */
	public enum MType {
		sha512(2, "SHA-512");

		final int code;

		final String algorithm;

		MType(int code, String algorithm) {
			this.code = code;
			this.algorithm = algorithm;
		}
	}

	/**
	 * Which part of the certificate is matched.
	 */
	public enum Selector {
		/** the SubjectPublicKeyInfo */
		publickey(1);

		final int code;

		Selector(int code) {
			this.code = code;
		}
	}

	public static final class TLSA {

		final MType mtype;

		final Selector selector;

		public TLSA(MType mtype, Selector selector) {
			this.mtype = mtype;
			this.selector = selector;
		}
	}

	/**
	 * The association data of the record: the hash of the selected part in hex.
	 */
	public static String computeHex(Certificate cert, TLSA tlsa) throws NoSuchAlgorithmException {
		// the only selector is the public key (SubjectPublicKeyInfo)
		final byte[] selected = cert.getPublicKey().getEncoded();
		return Hex.encodeHexString(MessageDigest.getInstance(tlsa.mtype.algorithm).digest(selected));
	}

	/**
	 * The record data as written in a zone file: "usage selector matching-type data".
	 */
	public static String printTLSA(TLSA tlsa, String hex) {
		return USAGE_DOMAIN_ISSUED + " " + tlsa.selector.code + " " + tlsa.mtype.code + " " + hex;
	}
}
