/*
 * Exposes six getDefault methods for starting values and one init method that takes the full
 * parameter set together with a RequestContext.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.util.Calendar;
import java.util.List;

/**
 * Evidence AnalyzaNakupuProdejeEvidence of the company engine.
 */
public interface AnalyzaNakupuProdejeEvidence extends Evidence<Object> {

	Calendar getDefaultDatumDo();

	Calendar getDefaultDatumOd();

	boolean getDefaultDatumyUcetne();

	boolean getDefaultMesicniSumace();

	boolean getDefaultNekatalogovePolozky();

	boolean getDefaultNeucetniDoklady();

	/**
	 * Its parameters include one for each getDefault value, so those defaults can be passed
	 * straight in.
	 */
	void init(String analyzovat, String clenit, Calendar datumOd, Calendar datumDo, boolean datumyUcetne, List<String> strediska, String firma, String cenik, boolean nekatalogovePolozky, boolean neucetniDoklady, boolean mesicniSumace, RequestContext requestContext) throws WSBusinessException;
}
