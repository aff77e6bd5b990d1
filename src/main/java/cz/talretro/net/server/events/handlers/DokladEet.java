/*
 * Event handler for the UPDATED_EET reason on PRODEJKA, POKLADNI_POHYB and FAKTURA_OUT evidence.
 * It reloads the changed record and hands it to the evidence's autoSendEet. MainEventLoop
 * registers it on the shared loop.
 */
package cz.talretro.net.server.events.handlers;

import cz.talretro.api.CompanyContext;
import cz.talretro.api.DataType;
import cz.talretro.api.DokladEvidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.ParametersHolder;
import cz.talretro.api.RequestArgs;
import cz.talretro.net.server.events.AsyncEvent;
import cz.talretro.net.server.events.AsyncEventHandler;
import cz.talretro.net.server.events.EventReason;
import cz.talretro.net.server.events.OnlyEventReason;
import cz.talretro.net.server.events.OnlyEvidenceType;
import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.WSIdable;

@OnlyEvidenceType({EvidenceType.PRODEJKA, EvidenceType.POKLADNI_POHYB, EvidenceType.FAKTURA_OUT})
@OnlyEventReason(EventReason.UPDATED_EET)
public class DokladEet implements AsyncEventHandler {

	public DokladEet() {
	}

	@Override
	public void handle(CompanyContext companyContext, RequestArgs requestArgs, AsyncEvent event) throws WSBusinessException {
		// Unlike DoklFakMail, this takes the evidence type from event.evidence, so one handler
		// serves all three declared types. Each of them must resolve to a DokladEvidence for the
		// cast to succeed.
		EvidenceType evType = event.evidence;
		DokladEvidence e = (DokladEvidence) companyContext.getEvidence(evType, evType.getPath());
		WSIdable item = (WSIdable) e.getItem(requestArgs, event.id, DataType.object, new ParametersHolder());
		e.autoSendEet(item, requestArgs);
	}
}
