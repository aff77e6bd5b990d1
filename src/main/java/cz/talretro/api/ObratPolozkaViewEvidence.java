package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Evidence ObratPolozkaViewEvidence of the company engine.
 */
public interface ObratPolozkaViewEvidence extends Evidence<Object> {

	void initSql(RequestContext requestContext) throws WSBusinessException;
}
