/*
 * Extends the generic evidence contract with two operations driven by raw HTTP parameters, one
 * keyed by an id and a DataType and one by a record.
 */
package cz.talretro.api;

import cz.talretro.net.server.http.HttpParams;
import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.WSIdable;

/**
 * Evidence DotazEvidence of the company engine.
 */
public interface DotazEvidence extends Evidence<Object> {

	/**
	 * Takes the output DataType as an explicit argument rather than reading it from the request.
	 */
	void sendApiCallResultByMail(String id, DataType format, HttpParams httpParams, RequestArgs args) throws WSBusinessException;

	void zavolatDotaz(WSIdable instance, HttpParams httpParams, RequestArgs args) throws WSBusinessException;
}
