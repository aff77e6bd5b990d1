/*
 * An untyped evidence that offers default from and to Calendars for a date range. It also builds a
 * FileResult for such a range and a locale, and runs prepocetDanEvid with a dryRun flag.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.util.Calendar;
import java.util.Locale;

/**
 * Evidence VykazDanoveEvidence of the company engine.
 */
public interface VykazDanoveEvidence extends Evidence<Object> {

	void prepocetDanEvid(RequestArgs args, String ucetniObdobi, boolean dryRun) throws WSBusinessException;

	Calendar vychoziDatUctoDo();

	Calendar vychoziDatUctoOd();

	FileResult vykazDanoveEvidence(Calendar datUctoOd, Calendar datUctoDo, RequestContext requestContext, Locale locale) throws WSBusinessException;
}
