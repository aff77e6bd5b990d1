/*
 * Describes the properties of one evidence as a JAXB-bound list that also acts as a JAX-RS
 * resource. The constructor takes names from TranslationData and keeps the EvidenceResource. A GET
 * on the root returns the object itself for serialization, and the sub-paths look up one property,
 * or its allowed values, by name. Company id, user context and evidence type are all read through
 * the stored EvidenceResource, so they work only on instances built with the full constructor, not
 * the no-argument one.
 */
package cz.talretro.net.server.services.data;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.ApiHelper;
import cz.talretro.api.DataType;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.LokCisDescriptor;
import cz.talretro.api.PropertyDescriptor;
import cz.talretro.api.PropertyDescriptorDeveloper;
import cz.talretro.api.TranslationData;
import cz.talretro.api.UserContext;
import cz.talretro.net.server.action.Companyable;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.net.server.action.Evidenceable;
import cz.talretro.net.server.action.UserContextable;
import cz.talretro.net.server.services.AbstractCompanyResource;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.WSBusinessException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

@XmlRootElement(name = "properties")
@ImplicitProduces(MediaType.TEXT_HTML)
public class PropertyDescriptors implements Documentable, Companyable,
        UserContextable, Evidenceable {
    /**
     * Element names used in the XML mapping; PROPERTY names each entry of the descriptor
     * collection below.
     */
    public static final String PROPERTIES = "properties";
    public static final String PROPERTY = "property";

    @XmlAttribute
    public String version = "1.0";

    @XmlElement
    public String evidenceName;

    @XmlElement
    public String tagName;

    @XmlElement(name = "translationKey")
    public String translationKey;

    @XmlElement
    public String dbName;

    @XmlElement(name = PROPERTY)
    public Collection<PropertyDescriptorDeveloper> propertyDescriptors;

    /**
     * Kept out of the XML; it is only the route to company, user context and evidence type.
     */
    @XmlTransient
    private EvidenceResource evidenceResource;

    /**
     * Defaults to true and changes only through the chaining setter setNoComments.
     */
    private boolean noComments = true;

    @Override
    public String getCompanyId() {
        return evidenceResource.getCompanyResource().getCompanyId();
    }

    public PropertyDescriptors(Collection<PropertyDescriptorDeveloper> propertyDescriptors,
            TranslationData translationData, String tagName, String dbName, EvidenceResource evidenceResource) {
        // Read once so both fields below follow the same API mode: in v2 the name and translation
        // key are taken, otherwise the title is used and translationKey stays null, which leaves
        // it out of the XML.
        boolean v2 = ApiHelper.isV2();
        this.evidenceName = v2 ? translationData.getName() : translationData.getTitle();
        this.propertyDescriptors = propertyDescriptors;
        this.tagName = tagName;
        this.dbName = dbName;
        this.evidenceResource = evidenceResource;
        this.translationKey = v2 ? translationData.getTranslationKey() : null;
    }

    public PropertyDescriptors() {
    }

    /**
     * Returns the same collection as getList.
     */
    public Collection<PropertyDescriptorDeveloper> getDevDocItems() {
        return propertyDescriptors;
    }

    public Collection<PropertyDescriptorDeveloper> getList() {
        return propertyDescriptors;
    }

    @XmlTransient
    public AbstractCompanyResource getCompanyResource() {
        return evidenceResource.getCompanyResource();
    }

    @XmlTransient
    public EvidenceResource getEvidenceResource() {
        return evidenceResource;
    }

    /**
     * A GET on the resource root answers with this object, so the JAX-RS provider serializes the
     * fields mapped above.
     */
    @GET
    public PropertyDescriptors getXml() {
        return this;
    }

    @GET
    @Path("/{name}")
    @Produces({MediaType.TEXT_HTML, MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public PropertyDescriptorDeveloper getPropertyDescriptor(@PathParam("name") String name) throws WSBusinessException {
        // Linear scan with case-sensitive equals, and the first descriptor whose name matches
        // wins, so a later duplicate is never returned. For names "a" and "b", a request for "A"
        // matches nothing and ends in "Unknown property 'A'".
        for (PropertyDescriptorDeveloper pd : propertyDescriptors) {
            if (pd.getPropertyName().equals(name))
                return pd;
        }
        throw new WSBusinessException(String.format("Unknown property '%s'", name));
    }

    /**
     * Root element "values" holding the allowed values of a select property; the no-argument
     * constructor is what JAXB needs to create it.
     */
    @XmlRootElement(name = "values")
    public static class PossibleValuesWrapper {
        /**
         * Bound on the private field because the class has no getter for it.
         */
        @XmlElement(type = LokCisDescriptor.class)
        private List<LokCisDescriptor> values;

        public PossibleValuesWrapper() {}

        public PossibleValuesWrapper(List<LokCisDescriptor> values) {
            this.values = values;
        }
    }

    @GET
    @Path("/{name}/values")
    @Produces({MediaType.TEXT_HTML, MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Object getPropertyValues(@PathParam("name") String name) throws WSBusinessException {
        // Reuses the lookup, so an unknown name fails with the same exception before the type
        // check.
        PropertyDescriptorDeveloper pd = getPropertyDescriptor(name);
        // Only select properties carry a value list; any other type is rejected, and the message
        // names the expected type.
        if (pd.getType() != PropertyDescriptor.PropertyType.select) {
            throw new WSBusinessException(String.format("Property '%s' must be '%s' type", name, PropertyDescriptor.PropertyType.select));
        }
        return new PossibleValuesWrapper(pd.getPossibleValues());
    }

    @Override
    public Collection<DataType> getSupportedFormats() {
        // A new mutable list on each call, so callers can change it without affecting later calls.
        return new ArrayList<>(Arrays.asList(DataType.xml, DataType.json));
    }

    public String getEvidenceName() {
        return evidenceName;
    }

    public String getTagName() {
        return tagName;
    }

    public String getDbName() {
        return dbName;
    }

    @Override
    public String getName() {
        return "properties.title";
    }

    @Override
    public String getShortName() {
        return "properties.goBack";
    }

    @Override
    @XmlTransient
    public UserContext getUserContext() {
        return getCompanyResource().getUserContext();
    }

    @Override
    @XmlTransient
    public EvidenceType getEvidenceType() {
        return evidenceResource.getEvidenceType();
    }

    /**
     * Returns this so the flag can be set inline where the object is built.
     */
    public PropertyDescriptors setNoComments(boolean noComments) {
        this.noComments = noComments;
        return this;
    }

    @XmlTransient
    public boolean isNoComments() {
        return noComments;
    }

    @Override
    public String toString() {
        // Leaves out the descriptor collection so the string stays short however many properties
        // there are.
        return ReflectionToStringBuilder.toStringExclude(this, "propertyDescriptors");
    }
}
