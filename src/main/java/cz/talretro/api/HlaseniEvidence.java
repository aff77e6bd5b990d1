/*
 * Adds two setters to Evidence, each given a RequestContext and each able to fail with
 * WSBusinessException.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Evidence HlaseniEvidence of the company engine.
 */
public interface HlaseniEvidence extends Evidence<Object> {

	/**
	 * rok is a primitive int and so is always given, while ctvrtleti and mesic are boxed and may
	 * be null.
	 */
	void setObdobiCtvrtleti(int rok, Integer ctvrtleti, Integer mesic, RequestContext requestContext) throws WSBusinessException;

	void setStat(String stat, RequestContext requestContext) throws WSBusinessException;
}
