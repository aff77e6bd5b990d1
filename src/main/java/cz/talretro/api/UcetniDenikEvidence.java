/*
 * An untyped evidence with an SQL initialisation step that takes the request context, plus a
 * StavZauctovani filter setter.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Evidence UcetniDenikEvidence of the company engine.
 */
public interface UcetniDenikEvidence extends Evidence<Object> {

	void initSql(RequestContext requestContext) throws WSBusinessException;

	void setStavZauctovani(StavZauctovani stavZauctovani);
}
