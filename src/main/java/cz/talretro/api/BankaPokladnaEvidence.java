/*
 * Extends DokladEvidence with pairing a bank or cash movement against documents, either
 * automatically over a filter or by hand through a StavSparovani snapshot. It also reads and
 * creates ZDD documents from a list of zalohy. aktualniStav returns the StavSparovani type that
 * rucniParovani accepts, and both methods page with pageStart and pageSize.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.WSIdable;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

/**
 * Evidence BankaPokladnaEvidence of the company engine.
 */
public interface BankaPokladnaEvidence extends DokladEvidence {

	/**
	 * State of pairing a bank or cash movement with documents: the movement and the amounts to pay per document id.
	 */
	class StavSparovani {

		private final WSIdable doklad;
		/**
		 * The constructor stores the caller's map without copying it, so later changes to that map
		 * show through getUhrady.
		 */
		private final Map<Integer, Double> uhrady;

		public StavSparovani(WSIdable doklad, Map<Integer, Double> uhrady) {
			this.doklad = doklad;
			this.uhrady = uhrady;
		}

		public WSIdable getDoklad() {
			return doklad;
		}

		/** @return amount to pay per id of the paired document */
		public Map<Integer, Double> getUhrady() {
			return uhrady;
		}
	}


	/**
	 * Reads one page of the pairing state for the instance, given by pageStart and pageSize.
	 */
	BankaPokladnaEvidence.StavSparovani aktualniStav(WSIdable instance, int pageStart, int pageSize, RequestArgs args) throws WSBusinessException;

	void assertSecuritySluzby(RequestArgs args) throws WSBusinessException;

	/** @return number of paired payments */
	int automatickeParovani(RequestArgs args, String filter, Request request, UriInfo uriInfo, String paromod, String obdobi, Double rozdilCastka, String rozdilZauctovat) throws WSBusinessException;

	/**
	 * Takes the filter, Request and UriInfo of automatickeParovani but none of its mode, period or
	 * difference options, and returns no count.
	 */
	void automatickeParovaniPokrocile(RequestArgs args, String filter, Request request, UriInfo uriInfo) throws WSBusinessException;

	boolean canCreate(RequestArgs requestArgs) throws WSBusinessException;

	int celkemKandidatuNaUhradu(WSIdable instance, RequestArgs args) throws WSBusinessException;

	EvidenceType[] evidenceProParovatelneFaktury(WSIdable instance, RequestArgs args) throws WSBusinessException;

	boolean existujeCisDosle(List<WSIdable> zalohy) throws WSBusinessException;

	boolean getCanSluzby(RequestArgs args) throws WSBusinessException;

	String getGenerovanoMessage(WSIdable instance, List<WSIdable> zDDs, List<WSIdable> zalohy, RequestContext requestContext) throws WSBusinessException;

	Map<List<SimpleValue>, List<SimpleValue>> readClenDphValues(WSIdable instance, List<WSIdable> zalohy, WSIdable typZDD, WSIdable radaZDD, RequestContext requestContext) throws WSBusinessException;

	/**
	 * Takes a typZDD of the type that readTypDoklZDD returns.
	 */
	WSIdable readRaduZDD(List<WSIdable> zalohy, WSIdable typZDD, RequestContext requestContext) throws WSBusinessException;

	WSIdable readTypDoklZDD(List<WSIdable> zalohy, RequestContext requestContext) throws WSBusinessException;

	List<WSIdable> readZalohyProZdd(WSIdable instance, RequestContext requestContext) throws WSBusinessException;

	/** @return whether something was paired */
	boolean rucniParovani(BankaPokladnaEvidence.StavSparovani stav, boolean zbytekZauctovat, int pageStart, int pageSize, RequestArgs args) throws WSBusinessException;

	/**
	 * Its zalohy, typZDD and radaZDD arguments have the types that readZalohyProZdd,
	 * readTypDoklZDD and readRaduZDD return, and it returns a list of WSIdable.
	 */
	List<WSIdable> vytvorZDD(WSIdable instance, List<WSIdable> zalohy, WSIdable typZDD, WSIdable radaZDD, List<String> kodyZalohSClenenim, boolean prenasetCisDosle, RequestContext requestContext) throws WSBusinessException;
}
