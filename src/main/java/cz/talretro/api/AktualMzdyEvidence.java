/*
 * Adds automatic e-mail sending to Evidence<Object>: checking whether sending is possible, finding
 * sendable records, reporting errors for them, validating a filter and sending.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.WSIdable;

import java.util.List;

/**
 * Evidence AktualMzdyEvidence of the company engine.
 */
public interface AktualMzdyEvidence extends Evidence<Object> {

	void autoSendEmails(AsyncEventParameters parameters, RequestArgs args) throws WSBusinessException;

	/** @throws WSBusinessException when automatic sending is not possible */
	void canSendAutoEmail(RequestArgs args) throws WSBusinessException;

	List<WSIdable> findAutoSendable(AsyncEventParameters parameters, RequestArgs args) throws WSBusinessException;

	/**
	 * Accepts a list of the type that findAutoSendable returns and answers with a list of
	 * ImportResult entries.
	 */
	List<ImportResult> getErrorMsgIfNotSendable(List<WSIdable> autoSendable, RequestArgs args) throws WSBusinessException;

	boolean isFiltrValid(String filter, RequestArgs args) throws WSBusinessException;
}
