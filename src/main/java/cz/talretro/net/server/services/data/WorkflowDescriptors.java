/*
 * Wraps the WorkflowDescriptor collection of one evidence resource as a workflows XML or JSON
 * document, each item a workflow element. Company id, user context and evidence type are delegated
 * to the evidence resource, which is not itself serialized. The GET method returns the object
 * itself.
 */
package cz.talretro.net.server.services.data;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.DataType;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.UserContext;
import cz.talretro.api.WorkflowDescriptor;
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

@XmlRootElement(name = "workflows")
@ImplicitProduces("text/html")
public class WorkflowDescriptors implements Documentable, Companyable,
		UserContextable, Evidenceable {

	@XmlElement(name = "workflow")
	public Collection<WorkflowDescriptor> workflowDescriptors;
	/**
	 * Set only by the two-argument constructor; the delegating getters need it non-null.
	 */
	private EvidenceResource evidenceResource;

	public WorkflowDescriptors(EvidenceResource evidenceResource,
			Collection<WorkflowDescriptor> workflowDescriptors) {
		this.evidenceResource = evidenceResource;
		// Stores the collection as passed, without sorting or copying it.
		this.workflowDescriptors = workflowDescriptors;
	}

	public WorkflowDescriptors() {

	}

	public Collection<WorkflowDescriptor> getList() {
		return workflowDescriptors;
	}

	@Override
	public String getCompanyId() {
		return evidenceResource.getCompanyId();
	}

	@GET
	public WorkflowDescriptors getXml() {
		return this;
	}

	@Override
	public Collection<DataType> getSupportedFormats() {
		return new ArrayList<DataType>(Arrays.asList(DataType.xml,
				DataType.json));
	}

	public EvidenceResource getEvidenceResource() {
		return evidenceResource;
	}

	@Override
	public String getName() {
		return "workflows.title";
	}

	@Override
	public String getShortName() {
		return "workflows.goBack";
	}

	@XmlTransient
	@Override
	public UserContext getUserContext() {
		return evidenceResource.getUserContext();
	}

	@XmlTransient
	@Override
	public EvidenceType getEvidenceType() {
		return evidenceResource.getEvidenceType();
	}
}
