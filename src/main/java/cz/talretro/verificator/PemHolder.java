/*
 * Loads certificates and one private key from either PEM text or a PKCS#12 key store, chosen by
 * whether the bytes contain a PEM begin marker. PEM key blocks of each supported format are
 * converted into a JCA PrivateKey, while the PKCS#12 path takes the first private key entry with
 * its chain plus trusted certificate entries. getKeyPair later pairs the key with the certificate
 * whose public key verifies a test signature made by that key.
 */
package cz.talretro.verificator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.edec.EdECObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * Certificates and a private key read from PEM (CERTIFICATE, PRIVATE KEY, ENCRYPTED PRIVATE KEY,
 * RSA PRIVATE KEY, EC PRIVATE KEY blocks) or from a PKCS#12 file.
 */
public final class PemHolder {

	/**
	 * Searched for in the raw input to tell PEM text from binary PKCS#12.
	 */
	private static final String PEM_BEGIN = "-----BEGIN ";
	/**
	 * Fixed bytes that matches signs with the private key and verifies with a certificate's key;
	 * their content does not matter.
	 */
	private static final byte[] KEY_CHECK_DATA = "key-pair-check".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Unmodifiable and in the order read; on the PKCS#12 path duplicates are dropped.
	 */
	private final List<X509Certificate> certificates;
	private final PrivateKey privateKey;

	private PemHolder(List<X509Certificate> certificates, PrivateKey privateKey) {
		this.certificates = Collections.unmodifiableList(certificates);
		this.privateKey = privateKey;
	}

	/**
	 * @param password for an encrypted private key or a PKCS#12 file; may be null
	 */
	public static PemHolder load(InputStream in, String password) throws IOException, GeneralSecurityException {
		// The whole stream is read into memory, since the format is only known after looking at
		// the bytes.
		final byte[] bytes = in.readAllBytes();
		// A null password becomes an empty char array, passed on as is.
		final char[] passwordChars = password != null ? password.toCharArray() : new char[0];
		// ISO-8859-1 maps every byte to one character, so binary PKCS#12 data decodes without
		// error.
		if (new String(bytes, StandardCharsets.ISO_8859_1).contains(PEM_BEGIN)) {
			return loadPem(bytes, passwordChars);
		}
		return loadPkcs12(bytes, passwordChars);
	}

	private static PemHolder loadPem(byte[] bytes, char[] password) throws IOException, GeneralSecurityException {
		final List<X509Certificate> certificates = new ArrayList<>();
		PrivateKey privateKey = null;
		final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		try (PemReader reader = new PemReader(new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.US_ASCII))) {
			PemObject object;
			while ((object = reader.readPemObject()) != null) {
				// Any block with headers is rejected, a certificate block included, so the whole
				// load fails rather than skipping it.
				if (!object.getHeaders().isEmpty()) {
					throw new GeneralSecurityException("Legacy encrypted PEM (" + object.getType()
							+ ") is not supported, use PKCS#8 (ENCRYPTED PRIVATE KEY) or PKCS#12");
				}
				switch (object.getType()) {
					case "CERTIFICATE":
					case "X509 CERTIFICATE":
						certificates.add((X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(object.getContent())));
						break;
					// When several key blocks are present, each overwrites the previous one and
					// the last one is kept.
					case "PRIVATE KEY":
						privateKey = pkcs8Key(object.getContent());
						break;
					case "ENCRYPTED PRIVATE KEY":
						privateKey = encryptedPkcs8Key(object.getContent(), password);
						break;
					case "RSA PRIVATE KEY":
						privateKey = rsaKey(object.getContent());
						break;
					case "EC PRIVATE KEY":
						privateKey = ecKey(object.getContent());
						break;
					default:
						// other blocks (e.g. EC PARAMETERS) carry nothing needed here
						break;
				}
			}
		}
		return new PemHolder(certificates, privateKey);
	}

	private static PemHolder loadPkcs12(byte[] bytes, char[] password) throws IOException, GeneralSecurityException {
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new ByteArrayInputStream(bytes), password);
		final List<X509Certificate> certificates = new ArrayList<>();
		PrivateKey privateKey = null;
		final Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			final String alias = aliases.nextElement();
			// Only the first private key entry is used: later key entries are not
			// trusted-certificate entries either, so they are skipped together with their chains.
			if (privateKey == null && keyStore.isKeyEntry(alias)) {
				final Key key = keyStore.getKey(alias, password);
				if (key instanceof PrivateKey) {
					privateKey = (PrivateKey) key;
					final Certificate[] chain = keyStore.getCertificateChain(alias);
					if (chain != null) {
						for (Certificate certificate : chain) {
							addIfMissing(certificates, (X509Certificate) certificate);
						}
					}
				}
			} else if (keyStore.isCertificateEntry(alias)) {
				addIfMissing(certificates, (X509Certificate) keyStore.getCertificate(alias));
			}
		}
		return new PemHolder(certificates, privateKey);
	}

	/**
	 * X509Certificate equality compares the encoded forms, so a certificate found twice is kept
	 * once.
	 */
	private static void addIfMissing(List<X509Certificate> certificates, X509Certificate certificate) {
		if (!certificates.contains(certificate)) {
			certificates.add(certificate);
		}
	}

	private static PrivateKey pkcs8Key(byte[] encoded) throws IOException, GeneralSecurityException {
		// The algorithm identifier inside the PKCS#8 structure picks the KeyFactory, since the
		// encoded spec alone does not say which factory can read it.
		final ASN1ObjectIdentifier oid = PrivateKeyInfo.getInstance(encoded).getPrivateKeyAlgorithm().getAlgorithm();
		final String algorithm;
		if (PKCSObjectIdentifiers.rsaEncryption.equals(oid)) {
			algorithm = "RSA";
		} else if (X9ObjectIdentifiers.id_ecPublicKey.equals(oid)) {
			algorithm = "EC";
		} else if (EdECObjectIdentifiers.id_Ed25519.equals(oid)) {
			algorithm = "Ed25519";
		} else {
			algorithm = oid.getId();
		}
		return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(encoded));
	}

	private static PrivateKey encryptedPkcs8Key(byte[] encoded, char[] password) throws IOException, GeneralSecurityException {
		final EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(encoded);
		// for PBES2 the JDK names the actual scheme (e.g. PBEWithHmacSHA256AndAES_256) by its
		// parameters
		final String algorithm = "PBES2".equals(info.getAlgName()) || "1.2.840.113549.1.5.13".equals(info.getAlgName())
				? info.getAlgParameters().toString()
				: info.getAlgName();
		// The password becomes a PBE key, the cipher gets the parameters stored in the block, and
		// getKeySpec decrypts the content into a plain PKCS#8 structure that pkcs8Key reads like
		// an unencrypted key.
		final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
		final Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new PBEKeySpec(password)), info.getAlgParameters());
		return pkcs8Key(info.getKeySpec(cipher).getEncoded());
	}

	private static PrivateKey rsaKey(byte[] encoded) throws GeneralSecurityException {
		// A traditional RSA PRIVATE KEY block is a PKCS#1 structure; its eight values are copied
		// into a CRT spec so the RSA KeyFactory can build the key without a PKCS#8 wrapper.
		final RSAPrivateKey key = RSAPrivateKey.getInstance(encoded);
		return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(key.getModulus(),
				key.getPublicExponent(), key.getPrivateExponent(), key.getPrime1(), key.getPrime2(),
				key.getExponent1(), key.getExponent2(), key.getCoefficient()));
	}

	private static PrivateKey ecKey(byte[] encoded) throws IOException, GeneralSecurityException {
		final ECPrivateKey key = ECPrivateKey.getInstance(encoded);
		// An EC PRIVATE KEY block lacks the PKCS#8 wrapper, so one is built around it with the EC
		// algorithm identifier and the curve parameters taken from the key itself.
		final AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, key.getParametersObject());
		return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(new PrivateKeyInfo(algorithm, key).getEncoded()));
	}

	public boolean hasCertificates() {
		return !certificates.isEmpty();
	}

	public boolean hasPrivateKey() {
		return privateKey != null;
	}

	public List<X509Certificate> getCertificates() {
		return certificates;
	}

	/**
	 * The private key with the public key of the certificate that belongs to it; null without a
	 * private key or without a matching certificate.
	 */
	public KeyPair getKeyPair() throws GeneralSecurityException {
		if (privateKey == null) {
			return null;
		}
		// Certificates are tried in list order and the first whose key verifies the test signature
		// wins; those with another key algorithm are skipped, so matches only sees keys of the
		// private key's type.
		for (X509Certificate certificate : certificates) {
			if (certificate.getPublicKey().getAlgorithm().equals(privateKey.getAlgorithm())
					&& matches(certificate, privateKey)) {
				return new KeyPair(certificate.getPublicKey(), privateKey);
			}
		}
		return null;
	}

	private static boolean matches(X509Certificate certificate, PrivateKey key) throws GeneralSecurityException {
		// RSA and EC keys need a digest in the signature name; any other key algorithm name, such
		// as Ed25519, is used as the signature algorithm itself.
		final String algorithm = "RSA".equals(key.getAlgorithm()) ? "SHA256withRSA"
				: "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : key.getAlgorithm();
		final Signature signer = Signature.getInstance(algorithm);
		signer.initSign(key);
		signer.update(KEY_CHECK_DATA);
		// A signature made by the private key verifies under the certificate's public key only
		// when the two belong to one key pair.
		final byte[] signature = signer.sign();
		final Signature verifier = Signature.getInstance(algorithm);
		verifier.initVerify(certificate.getPublicKey());
		verifier.update(KEY_CHECK_DATA);
		return verifier.verify(signature);
	}
}
