/*
 * An untyped evidence that is set up through a row of setters taking filter lists, grouping flags,
 * a month and period identifiers. Each setter receives the RequestContext and may throw
 * WSBusinessException. prepocetUctu works differently: it takes RequestArgs, a period string and a
 * dryRun flag instead of a context.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.util.List;

import javax.ws.rs.core.UriInfo;

/**
 * Evidence StavyUctuEvidence of the company engine.
 */
public interface StavyUctuEvidence extends Evidence<Object> {

	void prepocetUctu(RequestArgs args, String ucetniObdobi, boolean dryRun) throws WSBusinessException;

	void setCinnosti(List<String> cinnosti, RequestContext requestContext) throws WSBusinessException;

	void setGroupByCinnost(boolean groupBy, RequestContext requestContext) throws WSBusinessException;

	void setGroupByStredisko(boolean groupBy, RequestContext requestContext) throws WSBusinessException;

	/**
	 * This setter and setUcetniObdobi are the only setters here that also receive the request
	 * UriInfo.
	 */
	void setIdUcetniObdobi(String idUcetniObdobi, UriInfo uriInfo, RequestContext requestContext) throws WSBusinessException;

	void setMeny(List<String> meny, RequestContext requestContext) throws WSBusinessException;

	void setMesicVykazuHospodareni(String mesic, RequestContext requestContext) throws WSBusinessException;

	void setStrediska(List<String> strediska, RequestContext requestContext) throws WSBusinessException;

	void setUcetniObdobi(String ucetniObdobi, UriInfo uriInfo, RequestContext requestContext) throws WSBusinessException;

	/**
	 * The only setter taking two filter inputs: a filtrUcty text alongside a list of ucty.
	 */
	void setUcty(String filtrUcty, List<String> ucty, RequestContext requestContext) throws WSBusinessException;

	void setUctyDanove(boolean danove, RequestContext requestContext) throws WSBusinessException;
}
