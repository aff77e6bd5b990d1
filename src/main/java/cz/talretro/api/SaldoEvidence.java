/*
 * Evidence prepared by initBL with the request context and narrowed by filter setters that take no
 * context. Amount ranges are pairs of Double, date ranges are pairs of String, and the rest are
 * string lists or single strings. Only initBL declares WSBusinessException.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.util.List;

/**
 * Evidence SaldoEvidence of the company engine.
 */
public interface SaldoEvidence extends Evidence<Object> {

	void initBL(RequestContext requestContext) throws WSBusinessException;

	/**
	 * Each amount filter takes a from/to pair of boxed Doubles, so either end can be passed as
	 * null.
	 */
	void setFiltrCastkaDal(Double castkaOd, Double castkaDo);

	void setFiltrCastkaDalMen(Double castkaOd, Double castkaDo);

	void setFiltrCastkaMD(Double castkaOd, Double castkaDo);

	void setFiltrCastkaMDMen(Double castkaOd, Double castkaDo);

	void setFiltrCisloDokladu(String cisloDokladu);

	/**
	 * Date ranges are plain strings, not Calendar, so any parsing happens in the implementation.
	 */
	void setFiltrDatumUctovani(String datumOd, String datumDo);

	void setFiltrDatumVystaveni(String datumOd, String datumDo);

	/**
	 * The list filters take codes as strings; an empty list and null are distinct values to the
	 * callee.
	 */
	void setFiltrFirmy(List<String> firmy);

	void setFiltrModuly(List<String> moduly);

	void setFiltrParSymbol(String parSymbol);

	void setFiltrPopis(String popis);

	void setFiltrProtiucty(String protiucty);

	void setFiltrStrediska(List<String> strediska);

	void setFiltrUcty(String ucty);

	void setFiltrVarSymbol(String varSymbol);

	void setFiltrZakazky(List<String> zakazky);

	void setStavUhrady(String stavUhrady);

	void setStavZauctovani(StavZauctovani stavZauctovani);
}
