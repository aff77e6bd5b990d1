/*
 * An untyped evidence configured through two setters, one for a year, quarter and month given as
 * strings and one for a stat value, either of which may throw WSBusinessException.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Evidence SouhrnneHlaseniEvidence of the company engine.
 */
public interface SouhrnneHlaseniEvidence extends Evidence<Object> {

	void setObdobiCtvrtleti(String rok, String ctvrtleti, String mesic, RequestContext requestContext) throws WSBusinessException;

	void setStat(String stat, RequestContext requestContext) throws WSBusinessException;
}
