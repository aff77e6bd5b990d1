/*
 * Extends Evidence with five setters, each taking a RequestContext and able to throw
 * WSBusinessException.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.util.List;

/**
 * Evidence ObratovaPredvahaEvidence of the company engine.
 */
public interface ObratovaPredvahaEvidence extends Evidence<Object> {

	void setMeny(List<String> meny, RequestContext requestContext) throws WSBusinessException;

	/**
	 * koncovyMesicRok and pocetMesicu both arrive as strings, not numbers.
	 */
	void setObdobiObratu(String koncovyMesicRok, String pocetMesicu, RequestContext requestContext) throws WSBusinessException;

	void setStrediska(List<String> strediska, RequestContext requestContext) throws WSBusinessException;

	void setUcetniObdobi(String ucetniObdobi, RequestContext requestContext) throws WSBusinessException;

	/**
	 * Takes both a filtrUcty string and an explicit list ucty in a single call.
	 */
	void setUcty(String filtrUcty, List<String> ucty, RequestContext requestContext) throws WSBusinessException;
}
