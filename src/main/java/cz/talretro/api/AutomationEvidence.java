package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import javax.ws.rs.core.MediaType;

/**
 * Evidence AutomationEvidence of the company engine.
 */
public interface AutomationEvidence extends Evidence<Object> {

	/** @return the result with warnings, or null when there is nothing to report */
	Evidence.ImportResultWrapper deleteWithWarningResult(RequestArgs args, Long id, MediaType resultType) throws WSBusinessException;

	String getRunHistory(RequestArgs args, long id, Integer offset, Integer limit) throws WSBusinessException;

	void setServerUrlForRequest(String serverUrl);
}
