/*
 * Sets the filters of this evidence through four setters. Each setter takes a RequestContext and
 * may throw WSBusinessException.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.util.List;

/**
 * Evidence AnalyzaZakazkyEvidence of the company engine.
 */
public interface AnalyzaZakazkyEvidence extends Evidence<Object> {

	void setCinnosti(List<String> cinnosti, RequestContext requestContext) throws WSBusinessException;

	/**
	 * Takes its two bounds as strings rather than Calendar values.
	 */
	void setFiltrDatumUctovani(String uctovaniOd, String uctovaniDo, RequestContext requestContext) throws WSBusinessException;

	void setStrediska(List<String> strediska, RequestContext requestContext) throws WSBusinessException;

	void setZakazky(List<String> zakazky, RequestContext requestContext) throws WSBusinessException;
}
