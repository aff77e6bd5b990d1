/*
 * Event handler declared for FAKTURA_OUT evidence on the CREATED and UPDATED reasons. It loads the
 * record named by the event id from that evidence and passes it to the evidence's autoSendEmail. A
 * WSBusinessException from either the lookup or the send goes up to the caller.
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

@OnlyEvidenceType(EvidenceType.FAKTURA_OUT)
@OnlyEventReason({EventReason.CREATED, EventReason.UPDATED})
public class DoklFakMail implements AsyncEventHandler {

	public DoklFakMail() {
	}

	@Override
	public void handle(CompanyContext companyContext, RequestArgs requestArgs, AsyncEvent event) throws WSBusinessException {
		DokladEvidence e = (DokladEvidence) companyContext.getEvidence(EvidenceType.FAKTURA_OUT, EvidenceType.FAKTURA_OUT.getPath());
		// Loads the record as DataType.object with a fresh ParametersHolder and casts the result
		// to WSIdable.
		WSIdable item = (WSIdable) e.getItem(requestArgs, event.id, DataType.object, new ParametersHolder());
		e.autoSendEmail(item, requestArgs);
	}
}
