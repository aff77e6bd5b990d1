/*
 * Evidence interface configured through three setters: a date as a string, a list of module
 * strings and a map of string ranges. Each setter takes the request context and can throw
 * WSBusinessException.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.util.List;
import java.util.Map;

/**
 * Evidence PoSplatnostiEvidence of the company engine.
 */
public interface PoSplatnostiEvidence extends Evidence<Object> {

	void setDatumVypoctu(String datumVypoctu, RequestContext requestContext) throws WSBusinessException;

	void setModuly(List<String> moduly, RequestContext requestContext) throws WSBusinessException;

	void setRozmezi(Map<String, String> rozmezi, RequestContext requestContext) throws WSBusinessException;
}
