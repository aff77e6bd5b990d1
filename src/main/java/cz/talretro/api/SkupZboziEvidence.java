/*
 * Evidence with one operation, spoctiCeny, applied to a filter string, with the JAX-RS Request and
 * UriInfo of the call passed along.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

/**
 * Evidence SkupZboziEvidence of the company engine.
 */
public interface SkupZboziEvidence extends Evidence<Object> {

	void spoctiCeny(String filter, RequestArgs args, Request request, UriInfo ui) throws WSBusinessException;
}
