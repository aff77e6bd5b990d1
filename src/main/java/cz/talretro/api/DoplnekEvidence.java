/*
 * Extends the generic evidence contract with add-on operations: activate, confirmActivation,
 * pause, unpause, broken, fixed and deactivate, plus configuration and redirect helpers. These
 * methods take a RequestContext where most evidence extensions take RequestArgs. The activate
 * method returns a WSIdable, the same type that the later operations take as their record.
 */
package cz.talretro.api;

import cz.talretro.api.doplnek.AddonInstallRequest;
import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.WSIdable;

/**
 * Evidence DoplnekEvidence of the company engine.
 */
public interface DoplnekEvidence extends Evidence<Object> {

	WSIdable activate(String addonStoreId, RequestContext requestContext, AddonInstallRequest addonInstallRequest, String serverUrl) throws WSBusinessException;

	void broken(WSIdable instance, RequestContext requestContext, String statusMessage) throws WSBusinessException;

	/**
	 * Builds a String from the record, a callback URL and podpis.
	 */
	String buildAuthorizedRedirectUrl(WSIdable instance, RequestContext requestContext, String callbackUrl, String podpis) throws WSBusinessException;

	void checkCustomEndpointsEnabled(RequestContext requestContext) throws WSBusinessException;

	String config(WSIdable instance, RequestContext requestContext, String serverUrl) throws WSBusinessException;

	void confirmActivation(WSIdable instance, RequestContext requestContext) throws WSBusinessException;

	void deactivate(WSIdable instance, RequestContext requestContext) throws WSBusinessException;

	void fixed(WSIdable instance, RequestContext requestContext) throws WSBusinessException;

	/**
	 * This is the only method here that declares no checked exception.
	 */
	String getRedirectNotAllowedMessage(RequestContext requestContext);

	void pause(WSIdable instance, RequestContext requestContext) throws WSBusinessException;

	/** @return URL of the status page of the add-on */
	String status(Object instance, RequestContext requestContext) throws WSBusinessException;

	void unpause(WSIdable instance, RequestContext requestContext) throws WSBusinessException;
}
