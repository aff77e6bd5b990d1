/*
 * Unpacks template method arguments into a company resource, an evidence type and an optional
 * object id. At least two arguments are required. The first must unwrap to an
 * AbstractCompanyResource, the second may be an EvidenceType or its name, and the third, when
 * present, must unwrap to a String.
 */
package cz.talretro.net.server.freemarker;

import cz.talretro.api.EvidenceType;
import cz.talretro.net.server.services.AbstractCompanyResource;

import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.utility.DeepUnwrap;

import java.util.List;

/* default */ class UrlMethodArguments {
    private final AbstractCompanyResource companyResource;
    private final String objectId;
    private final EvidenceType et;

    public UrlMethodArguments(@SuppressWarnings("rawtypes") List arguments) throws TemplateModelException {
        if (arguments.size() < 2) {
            throw new TemplateModelException("FkFormUrlMethod requires at least one argument");
        }

        this.companyResource = (AbstractCompanyResource) DeepUnwrap.permissiveUnwrap((TemplateModel)arguments.get(0));
        Object evidenceType = DeepUnwrap.permissiveUnwrap((TemplateModel)arguments.get(1));
        // The strict DeepUnwrap.unwrap is used here, so a value it cannot unwrap raises a
        // TemplateModelException instead of being passed through.
        this.objectId = arguments.size() > 2 ? (String)DeepUnwrap.unwrap((TemplateModel) arguments.get(2)) : null;

        if (evidenceType instanceof EvidenceType) {
            this.et = (EvidenceType) evidenceType;
        } else if (evidenceType != null) {
            // Any other non-null value is converted through its string form, such as an evidence
            // type name given as text.
            this.et = EvidenceType.valueOf(evidenceType.toString());
        } else {
            this.et = null;
        }
    }

    public AbstractCompanyResource getCompanyResource() {
        return this.companyResource;
    }

    public String getObjectId() {
        return this.objectId;
    }

    public EvidenceType getEt() {
        return this.et;
    }
}
