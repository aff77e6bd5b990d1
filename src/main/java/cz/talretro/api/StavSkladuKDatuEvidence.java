/*
 * An untyped evidence that offers a default Calendar and an init that takes a Calendar and a
 * skladStr text, either of which may throw WSBusinessException.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.util.Calendar;

/**
 * Evidence StavSkladuKDatuEvidence of the company engine.
 */
public interface StavSkladuKDatuEvidence extends Evidence<Object> {

	Calendar getVychoziDatum();

	void init(Calendar datum, String skladStr, RequestContext requestContext) throws WSBusinessException;
}
