/*
 * Turns the stored PEM bytes of a license into a License, reading the blocks in one pass and
 * keeping the license data, the signature and every certificate in the order they appear.
 * Duplicate LICENSE or SIGNATURE blocks, unknown block types and missing parts all end in a
 * LicenseException, so a License returned from here always has data, a signature and at least one
 * certificate.
 */
package cz.talretro.verificator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * Reads a license in its PEM form (see {@link License}). Only the structure is checked here; the
 * signature is checked by {@link LicenseChecker}.
 */
public class LicenseParser {

	/**
	 * File read errors surface as a plain IOException, before any parsing starts.
	 */
	public License parse(File file) throws IOException, LicenseException {
		return parse(Files.readAllBytes(file.toPath()));
	}

	public License parse(byte[] licenseBytes) throws LicenseException {
		if (licenseBytes == null || licenseBytes.length == 0) {
			throw new LicenseException("License is empty");
		}
		byte[] data = null;
		byte[] signature = null;
		final List<X509Certificate> certificates = new ArrayList<>();
		try (PemReader reader = new PemReader(
				new InputStreamReader(new ByteArrayInputStream(licenseBytes), StandardCharsets.US_ASCII))) {
			final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			PemObject object;
			// Blocks may come in any order here; only how many of each there are is checked.
			while ((object = reader.readPemObject()) != null) {
				switch (object.getType()) {
					case License.PEM_LICENSE:
						if (data != null) {
							throw new LicenseException("License holds more than one LICENSE block");
						}
						data = object.getContent();
						break;
					case License.PEM_SIGNATURE:
						if (signature != null) {
							throw new LicenseException("License holds more than one SIGNATURE block");
						}
						signature = object.getContent();
						break;
					case License.PEM_CERTIFICATE:
						// Certificates keep their order, and LicenseChecker treats the first one
						// as the signer.
						certificates.add((X509Certificate) certificateFactory
								.generateCertificate(new ByteArrayInputStream(object.getContent())));
						break;
					default:
						throw new LicenseException("Unexpected block in license: " + object.getType());
				}
			}
		} catch (LicenseException e) {
			throw e;
		} catch (IOException | CertificateException | RuntimeException e) {
			throw new LicenseException("License cannot be read: " + e.getMessage(), e);
		}
		if (data == null) {
			throw new LicenseException("License has no LICENSE block");
		}
		if (signature == null) {
			throw new LicenseException("License has no SIGNATURE block");
		}
		// Without this check LicenseChecker would fail looking up the signer at index 0.
		if (certificates.isEmpty()) {
			throw new LicenseException("License has no signer certificate");
		}
		return new License(data, signature, certificates);
	}
}
