/*
 * Virtual evidence with one operation, priznani, which takes four strings and the request context
 * and returns the result as a FileResult.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Evidence PriznaniDanPoEvidence of the company engine.
 */
public interface PriznaniDanPoEvidence extends VirtualEvidence {

	FileResult priznani(String druh, String rozsahRozvaha, String rozsahVysledovka, String typ, RequestContext requestContext) throws WSBusinessException;
}
