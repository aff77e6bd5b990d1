/*
 * Extends the generic evidence contract with a single createCertifikat operation tied to an
 * evidJednotka and a company id.
 */
package cz.talretro.api;

import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.service.WSBusinessException;

import java.io.IOException;
import java.security.UnrecoverableKeyException;

import javax.servlet.http.HttpServletRequest;

/**
 * Evidence CertifikatEetEvidence of the company engine.
 */
public interface CertifikatEetEvidence extends Evidence<Object> {

	/**
	 * Returns a Long and declares key-recovery and I/O failures in addition to business errors, so
	 * callers handle each kind separately.
	 */
	Long createCertifikat(HttpServletRequest httpRequest, String heslo, int evidJednotka, RequestArgs args, MyUriBuilder uriBuilder, String companyId) throws WSBusinessException, UnrecoverableKeyException, IOException;
}
