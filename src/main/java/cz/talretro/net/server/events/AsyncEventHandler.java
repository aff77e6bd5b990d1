/*
 * Callback that an EventLoop runs for each event, given a prepared company context and request
 * arguments.
 */
package cz.talretro.net.server.events;

import cz.talretro.api.CompanyContext;
import cz.talretro.api.RequestArgs;
import cz.talretro.service.WSBusinessException;

public interface AsyncEventHandler {

    void handle(final CompanyContext context, final RequestArgs args,
            final AsyncEvent event) throws WSBusinessException;

}
