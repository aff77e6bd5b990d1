/*
 * Reports an overload as status 429 with the "429" template and a localized message.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.api.BundleAccessor;
import cz.talretro.net.server.http.status.TooManyRequests;

import javax.ws.rs.core.Response;

public class TooManyRequestsException extends AbstractLocalizedException {

    @Override
    public Response.StatusType getResponseStatus() {
        // Returns a TooManyRequests StatusType. The interface's StatusType return type allows
        // this, where the other errors narrow it to Response.Status. A new instance is made on
        // each call.
        return new TooManyRequests();
    }

    @Override
    public String getResponseTemplate() {
        return "429";
    }

    @Override
    public String getLocalizedMessage(final BundleAccessor bundleAccessor) {
        return bundleAccessor.getMessage("error.tooManyRequests", "V této firmě momentálně dochází ke zpracování většího počtu dřívějších požadavků, prosím vyčkejte.");
    }
}
