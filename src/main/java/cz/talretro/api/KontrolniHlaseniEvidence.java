/*
 * Extends HlaseniEvidence, and with it the period and setStat setters, with two boolean switches
 * set per request.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Evidence KontrolniHlaseniEvidence of the company engine.
 */
public interface KontrolniHlaseniEvidence extends HlaseniEvidence {

	void setShowNuloveRadky(boolean show, RequestContext requestContext) throws WSBusinessException;

	void setShowPrilisDlouheCisDosSk(boolean show, RequestContext requestContext) throws WSBusinessException;
}
