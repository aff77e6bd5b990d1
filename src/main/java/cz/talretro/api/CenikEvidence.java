/*
 * Extends the generic evidence contract over Object records with one extra operation, spoctiCeny,
 * driven by a filter string and the JAX-RS request and URI info.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

/**
 * Evidence CenikEvidence of the company engine.
 */
public interface CenikEvidence extends Evidence<Object> {

	void spoctiCeny(String filter, RequestArgs args, Request request, UriInfo ui) throws WSBusinessException;
}
