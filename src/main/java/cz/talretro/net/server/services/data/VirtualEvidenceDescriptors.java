/*
 * Lists the VirtualEvidenceDescriptor items of one company, together with its id and name, as an
 * evidences XML or JSON document. Company id and name are plain fields set by the constructor. The
 * user context is instead fetched from the company resource passed alongside them, and that
 * resource is left out of serialization.
 */
package cz.talretro.net.server.services.data;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.DataType;
import cz.talretro.api.UserContext;
import cz.talretro.api.VirtualEvidenceDescriptor;
import cz.talretro.net.server.action.Companyable;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.net.server.action.UserContextable;
import cz.talretro.net.server.services.AbstractCompanyResource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "evidences")
@ImplicitProduces("text/html")
public class VirtualEvidenceDescriptors implements Serializable, Documentable, Companyable, UserContextable {
	
	private static final long serialVersionUID = -9086816313696200196L;

	/**
	 * Written as a version attribute on the root element; it defaults to 1.0.
	 */
	@XmlAttribute
	public String version = "1.0";
	
	@XmlElement
	public String companyId;

	@XmlElement
	public String companyName;

	/**
	 * Each descriptor is written as an evidence element.
	 */
	@XmlElement(name = "evidence")
	public Collection<VirtualEvidenceDescriptor> evidenceDescriptors;

	/**
	 * Excluded from XML. It is set only by the four-argument constructor, and getUserContext
	 * depends on it being non-null.
	 */
	@XmlTransient
	private AbstractCompanyResource companyResource;
	
	public VirtualEvidenceDescriptors() {
		// JAXB only
	}
	
	public VirtualEvidenceDescriptors(String companyId, String companyName, Collection<VirtualEvidenceDescriptor> evidenceDescriptors, AbstractCompanyResource companyResource) {
		this.companyId = companyId;
		this.companyName = companyName;
		this.evidenceDescriptors = evidenceDescriptors;
		this.companyResource = companyResource;
	}

	@Override
	public String getCompanyId() {
		return companyId;
	}

	public String getCompanyName() {
		return companyName;
	}

	public Collection<VirtualEvidenceDescriptor> getEvidenceDescriptors() {
		return evidenceDescriptors;
	}

	@Override
	public String getName() {
		return "evidences.title";
	}

	@Override
	public String getShortName() {
		return "evidences.goBack";
	}

	@Override
	public Collection<DataType> getSupportedFormats() {
		return new ArrayList<DataType>(Arrays.asList(DataType.xml, DataType.json));
	}

	@XmlTransient
	@Override
	public UserContext getUserContext() {
		return companyResource.getUserContext();
	}
}
