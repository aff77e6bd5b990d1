/*
 * Evidence with two operations that both take RequestArgs and a dryRun flag. realizujPozadavky
 * also receives the JAX-RS Request and UriInfo of the call.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

/**
 * Evidence SkladEvidence of the company engine.
 */
public interface SkladEvidence extends Evidence<Object> {

	void prepocetSkladu(RequestArgs args, String ucetniObdobi, boolean dryRun) throws WSBusinessException;

	void realizujPozadavky(RequestArgs args, Request request, UriInfo ui, boolean dryRun) throws WSBusinessException;
}
