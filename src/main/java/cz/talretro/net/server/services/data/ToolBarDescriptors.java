/*
 * Wraps the toolbar actions of one evidence resource for XML or JSON output, with an HTML view
 * implied, and splits them for rendering. The constructor sorts the given list in place, so custom
 * buttons come last. getBasic and getServices then filter that list by isServiceInEnv. Company,
 * user context and evidence type are read through the evidence resource.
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
import cz.talretro.net.server.services.AbstractCompanyResource;
import cz.talretro.net.server.services.EvidenceResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.GET;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@SuppressWarnings("restriction")
@XmlRootElement(name = "toolbars")
@ImplicitProduces("text/html")
public class ToolBarDescriptors implements Documentable, Companyable,
		UserContextable, Evidenceable {

	/**
	 * Each action is written as a repeated toolbar element.
	 */
	@XmlElement(name = "toolbar")
	private Collection<ToolBarDescriptor> toolBarDescriptors;
	/**
	 * These two caches are filled on the first call to getBasic or getServices. The isMobile of
	 * that first call fixes their content, and later calls with another isMobile receive the
	 * cached result.
	 */
	private Collection<ToolBarDescriptor> basicDescriptors;
	private Collection<ToolBarDescriptor> serviceDescriptors;
	private EvidenceResource evidenceResource;

	public ToolBarDescriptors(EvidenceResource evidenceResource,
			List<ToolBarDescriptor> toolBarDescriptors) {
		this.evidenceResource = evidenceResource;

		// Sorts the caller's list in place. Collections.sort is stable, so only ids with the
		// cstBtn- prefix move to the end and the rest keep their order.
		Collections.sort(toolBarDescriptors);
		this.toolBarDescriptors = toolBarDescriptors;
	}

	public ToolBarDescriptors() {

	}

	public Collection<ToolBarDescriptor> getList() {
		return toolBarDescriptors;
	}

	@Override
	public String getCompanyId() {
		return evidenceResource.getCompanyId();
	}

	/**
	 * A GET on this resource returns the object itself for the framework to serialize.
	 */
	@GET
	public ToolBarDescriptors getXml() {
		return this;
	}

	@Override
	public Collection<DataType> getSupportedFormats() {
		return new ArrayList<DataType>(Arrays.asList(DataType.xml, DataType.json));
	}

	public EvidenceResource getEvidenceResource() {
		return evidenceResource;
	}

	@Override
	public String getName() {
		return "toolbars.title";
	}

	@Override
	public String getShortName() {
		return "toolbars.goBack";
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

	@XmlTransient
	public AbstractCompanyResource getCompanyResource() {
		return evidenceResource.getCompanyResource();
	}

	public Collection<ToolBarDescriptor> getBasic(Boolean isMobile) {
		if (basicDescriptors == null) {
			basicDescriptors = getInternal(false, isMobile);
		}
		return basicDescriptors;
	}

	public Collection<ToolBarDescriptor> getServices(Boolean isMobile) {
		if (serviceDescriptors == null) {
			serviceDescriptors = getInternal(true, isMobile);
		}
		return serviceDescriptors;
	}

	/**
	 * Partitions the list for one isMobile value: wantServices true keeps the actions that count
	 * as services, false keeps the rest.
	 */
	private Collection<ToolBarDescriptor> getInternal(boolean wantServices, Boolean isMobile) {
		Collection<ToolBarDescriptor> result = new ArrayList<ToolBarDescriptor>();
		for (ToolBarDescriptor item : getList()) {
			if (wantServices && item.isServiceInEnv(isMobile))
				result.add(item);
			if (!wantServices && !item.isServiceInEnv(isMobile))
				result.add(item);
		}
		return result;
	}

	/**
	 * Counts the service actions that canShow allows in this state. It returns true when more than
	 * 1 is visible on mobile or more than 3 elsewhere. For example, 2 visible services give true
	 * on mobile and false otherwise.
	 */
	public boolean shouldShowServicesSeparate(Object thing, Boolean isCreate, Boolean isEdit, Boolean isMobile) {
		int count = 0;
		for (ToolBarDescriptor item : getServices(isMobile)) {
			if (item.canShow(thing, isCreate, isEdit, isMobile))
				count++;
		}
		return (isMobile ? count > 1 : count > 3);
	}
}
