/*
 * Template method that returns the help URL for the evidence type given at construction; it asks
 * the company context for either the detail help or the general help.
 */
package cz.talretro.net.server.freemarker;

import cz.talretro.api.EvidenceTypeContract;
import cz.talretro.api.UserContext;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.util.List;

public class HelpMethod implements TemplateMethodModel {
	private UserContext userContext;
	private EvidenceTypeContract evidenceType;

	public HelpMethod(EvidenceTypeContract evidenceType, UserContext userContext) {
		this.userContext = userContext;
		this.evidenceType = evidenceType;
	}

	@Override
	public Object exec(final List arguments) throws TemplateModelException {
		if (arguments.size() < 1) {
			throw new TemplateModelException(
				"HelpMethod requires one argument");
		}

		boolean isDetail;
		// Only the word detail, in any case, selects the detail help; any other first argument
		// selects the general help.
		isDetail = "detail".equalsIgnoreCase(arguments.get(0).toString());
		return this.userContext.getCompanyContext().getUrlForHelp(userContext, evidenceType, isDetail);
	}
}
