/*
 * Extends VirtualEvidence with two FileResult operations: downloadViewerData, looked up by a
 * storageKey, and generateJmhzXml, driven by a JmhzRequest.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Evidence JmhzEvidence of the company engine.
 */
public interface JmhzEvidence extends VirtualEvidence {

	FileResult downloadViewerData(RequestContext requestContext, String storageKey) throws WSBusinessException;

	FileResult generateJmhzXml(JmhzRequest req, RequestContext requestContext) throws WSBusinessException;
}
