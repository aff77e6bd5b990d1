/*
 * Template method that returns the company's EvidenceInfo for the evidence type given as the first
 * argument, looked up through the user context passed at construction.
 */
package cz.talretro.net.server.freemarker;

import cz.talretro.api.CompanyContext;
import cz.talretro.api.EvidenceInfo;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.UserContext;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.utility.DeepUnwrap;

import java.util.List;

public class FormInfoMethod implements TemplateMethodModelEx {
	private CompanyContext companyContext;
	private UserContext userContext;
	
	public FormInfoMethod(UserContext userContext) {
		this.userContext=userContext;
		// The company context is taken once, here, from the user context and is reused by every
		// exec call.
		if(userContext!=null)
			this.companyContext=userContext.getCompanyContext();
	}

	@Override
	public Object exec(final List arguments) throws TemplateModelException {
		if (arguments.size() < 1) {
			throw new TemplateModelException(
					"LangMethod requires three arguments");
		}
		EvidenceType evidenceType = null;
		final Object evidenceTypeO = DeepUnwrap.permissiveUnwrap((TemplateModel)arguments.get(0));
		
		// Accepts either an EvidenceType object or the name of one of its constants; a name that
		// matches no constant makes valueOf throw IllegalArgumentException.
		if (evidenceTypeO instanceof EvidenceType) {
			evidenceType = (EvidenceType) evidenceTypeO;
		} else {
			evidenceType = EvidenceType.valueOf(evidenceTypeO.toString());
		}
		
		EvidenceInfo info = this.companyContext.getInfoForEvidence(this.userContext, evidenceType);

		return info;
	}
}
