package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Evidence StromEvidence of the company engine.
 */
public interface StromEvidence extends Evidence<Object> {

	void createStromCeniku(RequestContext requestContext) throws WSBusinessException;
}
