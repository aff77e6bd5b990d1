/*
 * Event handler declared for MZDA evidence and the SEND_MAIL reason. It looks up the MZDA evidence
 * in the company context and calls its autoSendEmails with the event's parameters and the request
 * arguments.
 */
package cz.talretro.net.server.events.handlers;

import cz.talretro.api.AktualMzdyEvidence;
import cz.talretro.api.CompanyContext;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestArgs;
import cz.talretro.net.server.events.AsyncEvent;
import cz.talretro.net.server.events.AsyncEventHandler;
import cz.talretro.net.server.events.EventReason;
import cz.talretro.net.server.events.OnlyEventReason;
import cz.talretro.net.server.events.OnlyEvidenceType;
import cz.talretro.service.WSBusinessException;

@OnlyEvidenceType(EvidenceType.MZDA)
@OnlyEventReason(EventReason.SEND_MAIL)
public class AktualMzdyMail implements AsyncEventHandler {

	public AktualMzdyMail() {
	}

	@Override
	public void handle(CompanyContext companyContext, RequestArgs requestArgs, AsyncEvent event) throws WSBusinessException {
		// The cast requires the MZDA evidence to be an AktualMzdyEvidence; any other type fails
		// with ClassCastException.
		AktualMzdyEvidence e = (AktualMzdyEvidence) companyContext.getEvidence(EvidenceType.MZDA, EvidenceType.MZDA.getPath());
		e.autoSendEmails(event.parameters, requestArgs);
	}
}
