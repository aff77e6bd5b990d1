/*
 * Extends VirtualEvidence with methods that return value lists (ctvrtleti, mesice, roky, druhy,
 * vyzvy, getStatyKhdph), single vychozi values, form data, and two FileResult outputs built from
 * the same set of string and Integer arguments.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.util.List;

/**
 * Evidence KonVykDphVirtualEvidence of the company engine.
 */
public interface KonVykDphVirtualEvidence extends VirtualEvidence {

	List<Integer> ctvrtleti(RequestContext requestContext);

	/**
	 * druhy, vyzvy, vychoziCtvrtleti, vychoziDruh, vychoziMesic and vychoziVyzva take no
	 * RequestContext and so receive no per-request input.
	 */
	List<String> druhy();

	List<SimpleValue> getStatyKhdph(RequestContext requestContext);

	boolean isCzSupported(RequestContext requestContext);

	FormData kontrolniHlaseniFormData(RequestContext requestContext) throws WSBusinessException;

	/**
	 * Takes the same arguments as kontrolniHlaseniXml, except that it has ReportParameters where
	 * kontrolniHlaseniXml has the ulozit flag.
	 */
	FileResult kontrolniHlaseniPdf(String obdobi, String druh, Integer dodatecneOproti, String vyzvaOdpoved, String cisloJednaciVyzvy, String datumZjisteni, String stat, RequestContext requestContext, ReportParameters reportParameters) throws WSBusinessException;

	/**
	 * dodatecneOproti is a nullable Integer, while ulozit is a primitive boolean and must always
	 * be given.
	 */
	FileResult kontrolniHlaseniXml(String obdobi, String druh, Integer dodatecneOproti, String vyzvaOdpoved, String cisloJednaciVyzvy, String datumZjisteni, String stat, boolean ulozit, RequestContext context) throws WSBusinessException;

	List<Integer> mesice(RequestContext requestContext);

	List<Integer> roky(RequestContext requestContext);

	Integer vychoziCtvrtleti();

	String vychoziDruh();

	Integer vychoziMesic();

	String vychoziPerioda(RequestContext requestContext);

	Integer vychoziRok(RequestContext requestContext);

	String vychoziStat(RequestContext requestContext);

	String vychoziVyzva();

	List<String> vyzvy();
}
