/*
 * Gives templates the project helper of the company context for the stored user. Arguments are
 * ignored, and both contexts are fixed when the method object is built.
 */
package cz.talretro.net.server.freemarker;

import cz.talretro.api.CompanyContext;
import cz.talretro.api.UserContext;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.util.List;

public class ProjectMethod implements TemplateMethodModel {

    private final CompanyContext companyContext;
    private final UserContext userContext;

    public ProjectMethod(UserContext userContext, CompanyContext companyContext) {
        this.companyContext = companyContext;
        this.userContext = userContext;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Object exec(List arguments) throws TemplateModelException {
        // The company context must be non-null by the time a template calls this.
        return this.companyContext.getProjectHelper(userContext);
    }

}
