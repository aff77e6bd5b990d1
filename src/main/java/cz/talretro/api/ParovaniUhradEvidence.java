package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.io.InputStream;

/**
 * Evidence ParovaniUhradEvidence of the company engine.
 */
public interface ParovaniUhradEvidence extends VirtualEvidence {

	void paruj(InputStream data, RequestContext requestContext) throws WSBusinessException;
}
