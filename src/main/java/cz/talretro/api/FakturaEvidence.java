/*
 * Declares the invoice operations the company engine adds to the document evidence contract; the
 * per-record ones take the record as a WSIdable, and every method can fail with
 * WSBusinessException. Methods take either RequestArgs or a bare RequestContext; a RequestArgs can
 * be built from a context with new RequestArgs(requestContext), as Evidence.list does. Four
 * methods answer a check by returning null when the operation is allowed and a reason string
 * otherwise, so callers test for null rather than a boolean.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.WSIdable;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Evidence FakturaEvidence of the company engine.
 */
public interface FakturaEvidence extends DokladEvidence {

	/**
	 * Being void, its only way to refuse is to throw WSBusinessException; a normal return means
	 * the check passed.
	 */
	void assertSecuritySluzby(RequestArgs args) throws WSBusinessException;

	List<WSIdable> findDokladyVhodneProOdpocetZalohyOrZdd(WSIdable instance, RequestContext requestContext) throws WSBusinessException;

	Set<WSIdable> findZddReadyZalohy(WSIdable instance, String modul, RequestContext requestContext) throws WSBusinessException;

	boolean getCanSluzby(RequestArgs args) throws WSBusinessException;

	/**
	 * Returns primitive doubles, while vytvorOdpocetZalohyOrZdd takes boxed Double values, so the
	 * amounts have to be converted element by element before being passed on.
	 */
	double[] getOdpocetCastky(WSIdable instance, String doklFakId, RequestContext requestContext) throws WSBusinessException;

	/** @return id of the created cash document */
	int hotovostniUhrada(WSIdable instance, int pokladna, int typPokladnihoPohybu, double castka, boolean kurzUhrady, double kurzKoef, double kurzMnozstvi, Calendar datumUhrady, RequestArgs args) throws WSBusinessException;

	/** @return null when allowed, otherwise the reason */
	String lzeOdpocistZalohuOrZdd(WSIdable instance, RequestContext requestContext) throws WSBusinessException;

	/** @return null when allowed, otherwise the reason */
	String lzeUhradit(WSIdable instance, RequestArgs args) throws WSBusinessException;

	/** @return null when allowed, otherwise the reason */
	String lzeVytvoritVazbuZDD(WSIdable instance, RequestContext requestContext) throws WSBusinessException;

	/** @return null when allowed, otherwise the reason */
	String lzeZrusitVazbuZDD(WSIdable instance, RequestContext requestContext) throws WSBusinessException;

	List<? extends WSIdable> pokladnyProHotovostniUhradu(WSIdable instance, RequestArgs args) throws WSBusinessException;

	List<? extends WSIdable> typyDokladuProHotovostniUhradu(WSIdable instance, RequestArgs args) throws WSBusinessException;

	/**
	 * Unlike the list methods above it takes no instance, so the default depends only on the
	 * request arguments.
	 */
	WSIdable vychoziPokladnaProHotovostniUhradu(RequestArgs args) throws WSBusinessException;

	WSIdable vychoziTypDokladuProHotovostniUhradu(RequestArgs args) throws WSBusinessException;

	void vytvorOdpocetZalohyOrZdd(WSIdable instance, String doklFakId, Double[] castky, RequestContext requestContext) throws WSBusinessException;

	Map<String, WSIdable> vytvorVazbuZDD(WSIdable instance, String doklIntId, RequestContext requestContext) throws WSBusinessException;

	double zbyvaUhradit(WSIdable instance, RequestArgs args) throws WSBusinessException;

	String zrusVazbuZDD(WSIdable instance, RequestContext requestContext) throws WSBusinessException;
}
