/*
 * Forwards an event to the injected HookProcessor as a change notice keyed by the company
 * context's instance id and company id. The event itself and the request arguments are ignored.
 * The class carries neither filter annotation.
 */
package cz.talretro.net.server.events.handlers;

import cz.talretro.api.CompanyContext;
import cz.talretro.api.RequestArgs;
import cz.talretro.net.server.events.AsyncEvent;
import cz.talretro.net.server.events.AsyncEventHandler;
import cz.talretro.net.server.events.HookProcessor;
import cz.talretro.service.WSBusinessException;

public class HooksBridge implements AsyncEventHandler {
	private final HookProcessor hookProcessor;


	public HooksBridge(HookProcessor hookProcessor) {
		this.hookProcessor = hookProcessor;
	}

	@Override
	public void handle(CompanyContext companyContext, RequestArgs requestArgs, AsyncEvent event) throws WSBusinessException {
		hookProcessor.notifyChange(companyContext.getInstanceId(), companyContext.getCompanyId());
	}
}
