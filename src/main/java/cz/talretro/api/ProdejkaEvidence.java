/*
 * Extends FakturaEvidence with one operation, zauctovatProdejky, which returns a String in the
 * MediaType the caller asks for.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.util.Map;

import javax.ws.rs.core.MediaType;

/**
 * Evidence ProdejkaEvidence of the company engine.
 */
public interface ProdejkaEvidence extends FakturaEvidence {

	/**
	 * dryRun is a primitive flag that is always set. nulovaPok is boxed and may be null.
	 * formyUhradTypyPohledavek maps string keys to string values.
	 */
	String zauctovatProdejky(boolean dryRun, String datum, String kasa, String pokladna, String typPokDokl, String cisRada, Map<String, String> formyUhradTypyPohledavek, Boolean nulovaPok, RequestArgs args, MediaType resultType) throws WSBusinessException;
}
