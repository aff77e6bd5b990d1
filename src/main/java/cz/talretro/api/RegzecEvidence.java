package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Evidence RegzecEvidence of the company engine.
 */
public interface RegzecEvidence extends VirtualEvidence {

	FileResult generateRegzecXml(RegzecRequest req, RequestContext requestContext) throws WSBusinessException;
}
