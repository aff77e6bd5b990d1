/*
 * Declares the same two members as UcetniDenikEvidence, initSql with the request context and a
 * StavZauctovani setter, in a separate interface.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Evidence UcetniDenikZjednodusenyEvidence of the company engine.
 */
public interface UcetniDenikZjednodusenyEvidence extends Evidence<Object> {

	void initSql(RequestContext requestContext) throws WSBusinessException;

	void setStavZauctovani(StavZauctovani stavZauctovani);
}
