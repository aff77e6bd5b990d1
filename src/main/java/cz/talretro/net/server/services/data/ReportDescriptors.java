/*
 * Wraps a collection of ReportDescriptor entries as the "reports" XML root and serves it at a GET
 * on the resource root. Company id, user context and evidence type come straight from the
 * AbstractEvidenceResource rather than through a company resource, and getEvidenceType returns
 * EvidenceTypeContract. All three need the resource passed to the constructor.
 */
package cz.talretro.net.server.services.data;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.DataType;
import cz.talretro.api.EvidenceTypeContract;
import cz.talretro.api.ReportDescriptor;
import cz.talretro.api.UserContext;
import cz.talretro.net.server.action.Companyable;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.net.server.action.Evidenceable;
import cz.talretro.net.server.action.UserContextable;
import cz.talretro.net.server.services.AbstractEvidenceResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.ws.rs.GET;
import javax.ws.rs.core.MediaType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "reports")
@ImplicitProduces(MediaType.TEXT_HTML)
/**
 * Datovy kontejner, slouzi pro seznam reportu
 */
public class ReportDescriptors implements Documentable, Companyable, UserContextable, Evidenceable {
	/**
	 * With XmlElementRef, each entry is written under the element name that the ReportDescriptor
	 * type declares for itself, not under a name fixed here.
	 */
	@XmlElementRef
	public Collection<ReportDescriptor> reportDescriptors;

	/**
	 * Private and unannotated, so only the report list is mapped to XML; only the two-argument
	 * constructor sets it.
	 */
	private AbstractEvidenceResource evidenceResource;

	/**
	 * Here the resource comes first, the reverse of the other wrappers.
	 */
	public ReportDescriptors(AbstractEvidenceResource evidenceResource, Collection<ReportDescriptor> reportDescriptors) {
		this.evidenceResource = evidenceResource;
		this.reportDescriptors = reportDescriptors;
	}

	public ReportDescriptors() {
	}

	public Collection<ReportDescriptor> getList() {
		return reportDescriptors;
	}

	@Override
	public String getCompanyId() {
		return evidenceResource.getCompanyId();
	}

	@GET
	public ReportDescriptors getXml() {
		return this;
	}

	@Override
	public Collection<DataType> getSupportedFormats() {
		return new ArrayList<DataType>(Arrays.asList(DataType.xml, DataType.json));
	}

	public AbstractEvidenceResource getEvidenceResource() {
		return evidenceResource;
	}

	@Override
	public String getName() {
		return "reports.title";
	}

	@Override
	public String getShortName() {
		return "reports.goBack";
	}

	@Override
	@XmlTransient
	public UserContext getUserContext() {
		return evidenceResource.getUserContext();
	}

	@Override
	@XmlTransient
	public EvidenceTypeContract getEvidenceType() {
		return evidenceResource.getEvidenceType();
	}

}
