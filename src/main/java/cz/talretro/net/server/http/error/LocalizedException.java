/*
 * Contract for errors that supply their own HTTP status, response template name and
 * bundle-resolved message.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.api.BundleAccessor;

import javax.ws.rs.core.Response;

public interface LocalizedException {
	Response.StatusType getResponseStatus();

	String getResponseTemplate();

	String getLocalizedMessage(BundleAccessor accessor);
}
