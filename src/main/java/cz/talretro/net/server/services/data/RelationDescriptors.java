/*
 * Wraps a collection of RelationDescriptor entries as the "relations" XML root, each written as a
 * "relation" element, and serves it at a GET on the resource root. Company id, user context and
 * evidence type are all read from the stored EvidenceResource, the first two through its company
 * resource. Instances made with the no-argument constructor therefore cannot answer them.
 */
package cz.talretro.net.server.services.data;

import com.sun.jersey.api.view.ImplicitProduces;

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
import javax.ws.rs.core.MediaType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "relations")
@ImplicitProduces(MediaType.TEXT_HTML)
/**
 * Data pro prehled relaci
 */
public class RelationDescriptors implements Documentable, Companyable, UserContextable, Evidenceable {
	@XmlElement(name = "relation")
	public Collection<RelationDescriptor> relationDescriptors;

	/**
	 * Public but excluded from the XML, so only the relation list is serialized.
	 */
	@XmlTransient
	public EvidenceResource evidenceResource;

	public RelationDescriptors(Collection<RelationDescriptor> relationDescriptors, EvidenceResource evidenceResource) {
		this.relationDescriptors = relationDescriptors;
		this.evidenceResource = evidenceResource;
	}

	public RelationDescriptors() {
	}

	public Collection<RelationDescriptor> getList() {
		return relationDescriptors;
	}

	@GET
	public RelationDescriptors getXml() {
		return this;
	}

	@Override
	public Collection<DataType> getSupportedFormats() {
		// A new list on each call, holding XML and JSON.
		return new ArrayList<DataType>(Arrays.asList(DataType.xml, DataType.json));
	}

	@Override
	public String getCompanyId() {
		return evidenceResource.getCompanyResource().getCompanyId();
	}

	@Override
	public String getName() {
		return "relations.title";
	}

	@Override
	public String getShortName() {
		return "relations.goBack";
	}

	@Override
	@XmlTransient
	public UserContext getUserContext() {
		return evidenceResource.getCompanyResource().getUserContext();
	}

	@Override
	@XmlTransient
	public EvidenceType getEvidenceType() {
		return evidenceResource.getEvidenceType();
	}

}
