/*
 * An untyped evidence for periods named by ucetniObdobi strings. For a given period it runs a
 * check of the following period, a rounding check returning ImportResultsStats, MenyBezKurzu and
 * MenyProPreceneni lookups, an isUcto flag, and the uzavriUcetniObdobi operation. Every member
 * takes the RequestContext and may throw WSBusinessException.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.util.Map;

/**
 * Evidence UcetniObdobiEvidence of the company engine.
 */
public interface UcetniObdobiEvidence extends Evidence<Object> {

	void checkNasledujiciUcetniObdobi(String ucetniObdobi, RequestContext requestContext) throws WSBusinessException;

	ImportResultsStats checkZaokrouhleniFavObp(RequestContext requestContext) throws WSBusinessException;

	MenyBezKurzu getMenyBezKurzu(String ucetniObdobi, RequestContext requestContext) throws WSBusinessException;

	MenyProPreceneni getMenyProPreceneni(String ucetniObdobi, RequestContext requestContext) throws WSBusinessException;

	boolean isUcto(RequestContext requestContext) throws WSBusinessException;

	/**
	 * The option flags and dnyBezPohybu are boxed Boolean and Integer, so they can be null. kurzy
	 * and kurzovaMnozstvi are string-to-string maps.
	 */
	void uzavriUcetniObdobi(String ucetniObdobi, String ucetOtv, String ucetZav, String ucetPre, String ucetVys, Boolean preceneniNeuhrDoklZ, Boolean preceneniBanAPokZ, Map<String, String> kurzy, Map<String, String> kurzovaMnozstvi, Boolean prevodSkladu, Boolean vynechatNulove, Integer dnyBezPohybu, Boolean zrusitStare, String typDokl, Boolean vynechatBspSChybnouMenou, RequestContext requestContext) throws WSBusinessException;
}
