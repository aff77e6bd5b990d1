package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Evidence StatDphEvidence of the company engine.
 */
public interface StatDphEvidence extends Evidence<Object> {

	void initBL(String date, String typPohybu, RequestContext requestContext) throws WSBusinessException;
}
