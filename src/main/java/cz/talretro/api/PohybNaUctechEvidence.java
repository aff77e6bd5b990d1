/*
 * Evidence interface with an initSql step that uses the request context and can throw
 * WSBusinessException, plus a StavZauctovani setter that takes no context.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Evidence PohybNaUctechEvidence of the company engine.
 */
public interface PohybNaUctechEvidence extends Evidence<Object> {

	void initSql(RequestContext requestContext) throws WSBusinessException;

	void setStavZauctovani(StavZauctovani stavZauctovani);
}
