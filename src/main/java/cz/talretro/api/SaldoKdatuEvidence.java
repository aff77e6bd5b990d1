/*
 * Evidence prepared by a single initBL call that takes a date string, a list of module strings, a
 * boxed Boolean dleUcto and the request context.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.util.List;

/**
 * Evidence SaldoKdatuEvidence of the company engine.
 */
public interface SaldoKdatuEvidence extends Evidence<Object> {

	void initBL(String datum, List<String> moduly, Boolean dleUcto, RequestContext requestContext) throws WSBusinessException;
}
