/*
 * Common base of NeuhrazenePoSplatnostiEvidence and NeuhrazenePoSplatnosti2Evidence. Month,
 * quarter and year are set as strings, and calculateDates takes nothing but the RequestContext.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Evidence NeuhrazenePoSplatnostiAbstractEvidence of the company engine.
 */
public interface NeuhrazenePoSplatnostiAbstractEvidence extends Evidence<Object> {

	void calculateDates(RequestContext requestContext) throws WSBusinessException;

	void setMonth(String month, RequestContext requestContext) throws WSBusinessException;

	void setQuarter(String quarter, RequestContext requestContext) throws WSBusinessException;

	void setYear(String year, RequestContext requestContext) throws WSBusinessException;
}
