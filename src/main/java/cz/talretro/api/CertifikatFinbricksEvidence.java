/*
 * Extends the generic evidence contract with a createCertifikat variant that takes a merchantId
 * instead of a password or purpose.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.io.IOException;
import java.security.UnrecoverableKeyException;

import javax.servlet.http.HttpServletRequest;

/**
 * Evidence CertifikatFinbricksEvidence of the company engine.
 */
public interface CertifikatFinbricksEvidence extends Evidence<Object> {

	/**
	 * Declares the same three exceptions as the other createCertifikat methods: business,
	 * key-recovery and I/O.
	 */
	Long createCertifikat(HttpServletRequest httpRequest, RequestArgs args, String merchantId) throws WSBusinessException, UnrecoverableKeyException, IOException;
}
