package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;

/**
 * Evidence CustomButtonEvidence of the company engine.
 */
public interface CustomButtonEvidence extends Evidence<Object> {

	/** Writes the content of a temporary object. */
	interface ContentWriter {

		void writeTo(OutputStream out) throws IOException;
	}

	/** A temporary object stored for a custom button. */
	interface TempObjectResult {

		String getContentType();

		ContentWriter getWriter();
	}


	int deleteExpiredTempObjects(RequestArgs args) throws WSBusinessException;

	CustomButtonEvidence.TempObjectResult downloadTempObject(RequestArgs args, String storageKey) throws WSBusinessException;

	String generateUrl(RequestArgs args, int customButtonId, List<Integer> objectIds, String callerUrl, URI serverBaseUri) throws WSBusinessException;
}
