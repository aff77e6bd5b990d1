/*
 * Wraps a collection of action descriptors as a JAX-RS resource that marshals to an "actions" root
 * with one "action" element per descriptor, and that also offers an HTML view through the
 * implicit-produces annotation. Company id, user context and evidence type are not stored here.
 * Each of those getters delegates to the EvidenceResource given to the full constructor. The GET
 * method returns the object itself, so the JAX-RS runtime serializes it in whichever supported
 * format, xml or json, the request asks for.
 */
package cz.talretro.net.server.services.data;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.ActionDescriptor;
import cz.talretro.api.DataType;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.UserContext;
import cz.talretro.net.server.action.Companyable;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.net.server.action.Evidenceable;
import cz.talretro.net.server.action.UserContextable;
import cz.talretro.net.server.services.EvidenceResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.ws.rs.GET;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "actions")
@ImplicitProduces("text/html")
public class ActionDescriptors implements Documentable, Companyable, UserContextable, Evidenceable {

    /**
     * Public so JAXB reads it directly, and getList hands out this same reference rather than a
     * copy.
     */
    @XmlElement(name = "action")
    public Collection<ActionDescriptor> actionDescriptors;

    private EvidenceResource evidenceResource;

    public ActionDescriptors(EvidenceResource evidenceResource,
            Collection<ActionDescriptor> reportDescriptors) {
        this.evidenceResource = evidenceResource;
        this.actionDescriptors = reportDescriptors;
    }

    /**
     * With this constructor evidenceResource stays null, so getCompanyId, getUserContext and
     * getEvidenceType throw NullPointerException until a full instance is used.
     */
    public ActionDescriptors() {
        // for JAXB only
    }

    public Collection<ActionDescriptor> getList() {
        return actionDescriptors;
    }

    public String getCompanyId() {
        return evidenceResource.getCompanyId();
    }

    @GET
    public ActionDescriptors getXml() {
        return this;
    }

    /**
     * Builds a new list on each call, so a caller that changes the result does not affect later
     * calls.
     */
    public Collection<DataType> getSupportedFormats() {
        return new ArrayList<DataType>(Arrays.asList(DataType.xml, DataType.json));
    }

    public EvidenceResource getEvidenceResource() {
        return evidenceResource;
    }

    /**
     * Returns message keys rather than display text.
     */
    public String getName() {
        return "actions.title";
    }

    public String getShortName() {
        return "actions.goBack";
    }

    /**
     * XmlTransient keeps the delegated context out of the marshalled output.
     */
    @XmlTransient
    public UserContext getUserContext() {
        return evidenceResource.getUserContext();
    }
    
    @XmlTransient
    public EvidenceType getEvidenceType()
    {
        return evidenceResource.getEvidenceType();
    }
}
