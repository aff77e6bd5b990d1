package cz.talretro.verificator;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Verifies a parsed license against the license CA certificate: the signer's chain must lead to
 * the CA, and the signature must match the license data under the signer's key.
 */
public class LicenseChecker {

	private final X509Certificate caCertificate;
	private final boolean verifyChain;
	private final boolean checkCertificateValidity;

	/**
	 * @param caCertificate the license CA
	 * @param verifyChain every certificate of the chain must be signed by the next one, the last by
	 *            the CA
	 * @param checkCertificateValidity the certificates must be valid today; without it a license
	 *            signed while the signer's certificate was valid stays valid
	 */
	public LicenseChecker(X509Certificate caCertificate, boolean verifyChain, boolean checkCertificateValidity) {
		this.caCertificate = caCertificate;
		this.verifyChain = verifyChain;
		this.checkCertificateValidity = checkCertificateValidity;
	}

	public void verifyLicense(License license) throws LicenseVerificationException {
		if (caCertificate == null) {
			throw new LicenseVerificationException("No license CA certificate");
		}
		final List<X509Certificate> chain = license.getCertificates();
		final X509Certificate signer = chain.get(0);
		try {
			if (verifyChain) {
				verifyChain(chain);
			}
			final Signature verifier = Signature.getInstance(signatureAlgorithm(signer.getPublicKey()));
			verifier.initVerify(signer.getPublicKey());
			verifier.update(license.getData());
			if (!verifier.verify(license.getSignature())) {
				throw new LicenseVerificationException("License signature does not match its data");
			}
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new LicenseVerificationException("License cannot be verified: " + e.getMessage(), e);
		}
	}

	private void verifyChain(List<X509Certificate> chain) throws GeneralSecurityException, LicenseVerificationException {
		for (int i = 0; i < chain.size(); i++) {
			final X509Certificate certificate = chain.get(i);
			if (checkCertificateValidity) {
				certificate.checkValidity();
			}
			if (certificate.equals(caCertificate)) {
				// the chain may end with the CA itself
				return;
			}
			final PublicKey issuerKey = i + 1 < chain.size() ? chain.get(i + 1).getPublicKey() : caCertificate.getPublicKey();
			certificate.verify(issuerKey);
		}
		if (checkCertificateValidity) {
			caCertificate.checkValidity();
		}
	}

	private static String signatureAlgorithm(PublicKey key) {
		switch (key.getAlgorithm()) {
			case "RSA":
				return "SHA256withRSA";
			case "EC":
				return "SHA256withECDSA";
			case "Ed25519":
			case "EdDSA":
				return "Ed25519";
			default:
				throw new IllegalArgumentException("Unsupported signer key algorithm " + key.getAlgorithm());
		}
	}
}
