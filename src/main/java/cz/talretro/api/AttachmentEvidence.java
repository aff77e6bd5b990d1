/*
 * Handles files attached to records: creating one from a stream, reading it, its preview,
 * thumbnails and an optional link, and telling which parent record it belongs to.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.io.InputStream;

/**
 * Evidence AttachmentEvidence of the company engine.
 */
public interface AttachmentEvidence extends Evidence<Object> {

	/**
	 * The returned Long has the same type as the ids that getPriloha, getPrilohaPreview,
	 * getThumbnail and getLink take.
	 */
	Long createPriloha(RequestArgs args, String fileName, String contentType, InputStream data, boolean temporary) throws WSBusinessException;

	/** @return the link stored instead of a file, or null */
	String getLink(RequestArgs args, Long id) throws WSBusinessException;

	/**
	 * Unlike the other getters, it finds the thumbnail by parent evidence name and int id rather
	 * than by attachment id. Width and height are boxed, so they may be null.
	 */
	FileResult getMainThumbnailFor(String parentEvidence, int parentId, RequestArgs args, Integer width, Integer height) throws WSBusinessException;

	Evidence<?> getParentEvidence();

	Long getParentId();

	FileResult getPriloha(RequestArgs args, Long id) throws WSBusinessException;

	FileResult getPrilohaPreview(RequestArgs args, Long id) throws WSBusinessException;

	FileResult getThumbnail(RequestArgs args, Long id, Integer width, Integer height) throws WSBusinessException;

	boolean hasParent();
}
