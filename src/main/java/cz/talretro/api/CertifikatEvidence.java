/*
 * Extends the generic evidence contract with certificate creation and a sign operation on a single
 * record.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.WSIdable;

import java.io.IOException;
import java.security.UnrecoverableKeyException;

import javax.servlet.http.HttpServletRequest;

/**
 * Evidence CertifikatEvidence of the company engine.
 */
public interface CertifikatEvidence extends Evidence<Object> {

	/**
	 * Returns a Long and, beside business errors, declares UnrecoverableKeyException and
	 * IOException.
	 */
	Long createCertifikat(HttpServletRequest httpRequest, String heslo, String ucel, RequestArgs args) throws WSBusinessException, UnrecoverableKeyException, IOException;

	/**
	 * Takes the record as a WSIdable and returns an untyped Object; unlike createCertifikat it
	 * declares only WSBusinessException.
	 */
	Object sign(WSIdable instance, HttpServletRequest httpRequest, String output, RequestArgs args) throws WSBusinessException;
}
