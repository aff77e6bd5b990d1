/*
 * A virtual evidence with a single operation that builds a FileResult from year, month, quarter
 * and stat, or fails with WSBusinessException.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Evidence SouhrnneHlaseniVirtualEvidence of the company engine.
 */
public interface SouhrnneHlaseniVirtualEvidence extends VirtualEvidence {

	FileResult souhrnneHlaseniDph(Integer rok, Integer mesic, Integer ctvrtleti, String stat, RequestContext requestContext) throws WSBusinessException;
}
