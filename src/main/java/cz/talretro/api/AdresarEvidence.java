/*
 * Extends Evidence<Object> with operations specific to this evidence. Records stay untyped and are
 * passed as Object or WSIdable, and every method except getSouhrnInfo may throw
 * WSBusinessException.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.XMLStreamReaderWrapperImpl;
import cz.talretro.vo.SouhrnInfo;
import cz.talretro.vo.WSIdable;

import java.util.List;

/**
 * Evidence AdresarEvidence of the company engine.
 */
public interface AdresarEvidence extends Evidence<Object> {

	ImportResultsStats aktualizovatVse(RequestArgs args, String filter) throws WSBusinessException;

	String composeUrlForRoger(RequestArgs args, WSIdable instance) throws WSBusinessException;

	SouhrnInfo getSouhrnInfo(RequestArgs args, Object adresar);

	/**
	 * Reads records from a streaming XML reader and returns its results as a list of strings.
	 */
	List<String> updateCompanies(XMLStreamReaderWrapperImpl reader, int batchSizeLocal, boolean cancel, RequestArgs requestArgs) throws WSBusinessException;
}
