package cz.talretro.api;

import cz.talretro.api.objednani.ZboziProVyrobuWrapper;
import cz.talretro.service.WSBusinessException;

import java.io.InputStream;
import java.util.List;

/**
 * Evidence ObjednaniEvidence of the company engine.
 */
public interface ObjednaniEvidence extends VirtualEvidence {

	ZboziProVyrobuWrapper getZboziProVyrobu(String filter, RequestContext requestContext) throws WSBusinessException;

	/** @return ids of the created records */
	List<Integer> objednejHromadne(InputStream data, RequestContext requestContext) throws WSBusinessException;

	/** @return ids of the created records */
	List<Integer> objednejHromadne(String typDokl, RequestContext requestContext) throws WSBusinessException;

	/** @return ids of the created records */
	List<Integer> objednejPolozky(InputStream data, RequestContext requestContext) throws WSBusinessException;

	/** @return ids of the created records */
	List<Integer> objednejProVyrobu(String filter, InputStream data, RequestContext requestContext) throws WSBusinessException;
}
