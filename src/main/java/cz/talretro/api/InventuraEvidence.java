/*
 * Adds three operations to Evidence, each working on a record given by a string id and a
 * RequestContext, each able to throw WSBusinessException.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Evidence InventuraEvidence of the company engine.
 */
public interface InventuraEvidence extends Evidence<Object> {

	void aktualizujStavy(String id, RequestContext requestContext) throws WSBusinessException;

	/** @return number of inserted items */
	int vlozPolozky(String id, String filter, Boolean initialValueNull, Boolean filterByInventoryPeriod, RequestContext requestContext) throws WSBusinessException;

	/**
	 * Unlike aktualizujStavy (void) and vlozPolozky (a count), this one returns a String.
	 */
	String vygenerujDoklady(String inventuraId, String typDoklId, RequestContext requestContext) throws WSBusinessException;
}
