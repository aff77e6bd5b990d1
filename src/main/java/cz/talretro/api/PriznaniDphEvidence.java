/*
 * Virtual evidence that offers lists of Integer values and reports, default values for them, and
 * two operations that build output as a FileResult or as FormData. Most lists and defaults take
 * the request context; vychoziCtvrtleti and vychoziMesic take none.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.util.Collection;
import java.util.List;

/**
 * Evidence PriznaniDphEvidence of the company engine.
 */
public interface PriznaniDphEvidence extends VirtualEvidence {

	List<Integer> ctvrtleti(RequestContext requestContext);

	Collection<ReportDescriptor> getReports(RequestContext requestContext);

	boolean jeSlovenskaLegislativa(RequestContext requestContext);

	String kodZdanovacihoObdobi(Integer rok, Integer mesic, Integer ctvrtleti, RequestContext requestContext) throws WSBusinessException;

	List<Integer> mesice(RequestContext requestContext);

	/**
	 * Year, month and quarter are boxed Integers, so callers may pass null. danKUhrade,
	 * splneniPodminek, ulozit and asXml are primitives and always carry a value.
	 */
	FileResult priznaniDph(Integer rok, Integer mesic, Integer ctvrtleti, Double koeficient, Double vyporadaciKoeficient, Double zmenaOdpoctu, String kodZdanObd, String druh, Integer dodatecneOproti, String datumZjisteni, String duvodyProDodatecne, String stat, double danKUhrade, boolean splneniPodminek, boolean ulozit, boolean asXml, String vystup, String reportLang, RequestContext requestContext) throws WSBusinessException;

	/**
	 * Takes the same year, month and quarter triple as priznaniDph but returns form data instead
	 * of a file.
	 */
	FormData priznaniDphFormData(RequestContext requestContext, Integer rok, Integer mesic, Integer ctvrtleti) throws WSBusinessException;

	List<Integer> roky(RequestContext requestContext);

	Integer vychoziCtvrtleti();

	Double vychoziKoeficient(RequestContext requestContext);

	Integer vychoziMesic();

	ReportDescriptor vychoziReport(RequestContext requestContext);

	Integer vychoziRok(RequestContext requestContext);
}
