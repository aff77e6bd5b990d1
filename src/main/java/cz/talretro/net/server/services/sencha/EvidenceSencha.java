/*
 * View model for the Sencha templates of one evidence type in a company. Company id, user context,
 * evidence type, tag name and evidence name all come from the PropertyDescriptors. The company
 * resource is reached through the EvidenceResource. resolveTemplate prefers a template specific to
 * the tag and falls back to a generic one.
 */
package cz.talretro.net.server.services.sencha;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.UserContext;
import cz.talretro.net.server.action.Companyable;
import cz.talretro.net.server.action.Evidenceable;
import cz.talretro.net.server.action.UserContextable;
import cz.talretro.net.server.services.AbstractCompanyResource;
import cz.talretro.net.server.services.AbstractSencha;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.data.PropertyDescriptors;
import cz.talretro.net.server.services.writers.FreemarkerTemplateProvider;

import java.util.Locale;

import javax.ws.rs.core.SecurityContext;
import javax.xml.bind.annotation.XmlTransient;

public class EvidenceSencha extends AbstractSencha implements Companyable, UserContextable, Evidenceable {
    private PropertyDescriptors propertyDescriptors;
    private EvidenceResource evidenceResource;

    public EvidenceSencha(Locale locale, EvidenceResource evidenceResource, PropertyDescriptors propertyDescriptors, SecurityContext securityContext) {
        // Built from a locale rather than a bundle accessor, unlike CompanySencha.
        super(locale, securityContext);

        this.propertyDescriptors = propertyDescriptors;
        this.evidenceResource = evidenceResource;
    }

    @Override
    public String getPrefix() {
        return "evidence";
    }

    @Override
    protected String resolveTemplate(String name) {
        // Two-step lookup. For tag "order-item" and name "app" it tries
        // "/evidence/order-item/sencha-app", then "/evidence/sencha-app". If neither resolves,
        // null is returned.
        String template = "/" + getPrefix() + "/" + getTagName() + "/sencha-" + name;
        String realPath = FreemarkerTemplateProvider.resolveTemplate(template);
        if (realPath == null) {
            template = "/" + getPrefix() + "/sencha-" + name;
            realPath = FreemarkerTemplateProvider.resolveTemplate(template);
        }
        return realPath;
    }

    @Override
    public String getCompanyId() {
        return propertyDescriptors.getCompanyId();
    }

    @Override
    public UserContext getUserContext() {
        return propertyDescriptors.getUserContext();
    }

    @Override
    public EvidenceType getEvidenceType() {
        return propertyDescriptors.getEvidenceType();
    }

    public EvidenceResource getEvidenceResource() {
        return evidenceResource;
    }

    public PropertyDescriptors getProperties() {
        return propertyDescriptors;
    }

    public String getTagName() {
        return propertyDescriptors.getTagName();
    }

    public String getEvidenceName() {
        return propertyDescriptors.getEvidenceName();
    }

    public String getSenchaName() {
        // Hyphens become underscores, so "order-item" gives "order_item".
        return propertyDescriptors.getTagName().replace('-', '_');
    }

    /**
     * XmlTransient keeps the company resource out of JAXB output.
     */
    @XmlTransient
    public AbstractCompanyResource getCompanyResource() {
        return evidenceResource.getCompanyResource();
    }
}
