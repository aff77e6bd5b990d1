/*
 * Evidence with one operation, prepocetSkladu, which takes a filter string, the JAX-RS UriInfo and
 * Request of the call, and a dryRun flag.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

/**
 * Evidence SkladKartaEvidence of the company engine.
 */
public interface SkladKartaEvidence extends Evidence<Object> {

	void prepocetSkladu(RequestArgs args, String filter, UriInfo uriInfo, Request request, boolean dryRun) throws WSBusinessException;
}
