/*
 * JAXB resource for the named filters of one evidence; GET returns the object itself for XML, JSON
 * or the implicit HTML view. The constructor turns a map of name to filter expression into
 * NamedFilter pairs in the map's iteration order. The company id, user context and evidence type
 * needed by the view interfaces are read from the wrapped EvidenceResource, which the JAXB
 * constructor leaves unset.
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
import java.util.Map;

import javax.ws.rs.GET;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Named filters of an evidence (name and filter expression), in the order the evidence gives them.
 */
@XmlRootElement(name = "named-filters")
@ImplicitProduces("text/html")
public class NamedFilters implements Documentable, Companyable, UserContextable, Evidenceable {

	/**
	 * One named filter.
	 */
	public static class NamedFilter {
		@XmlElement
		public String name;
		@XmlElement
		public String filter;

		public NamedFilter() {
			// JAXB
		}

		public NamedFilter(String name, String filter) {
			this.name = name;
			this.filter = filter;
		}

		public String getName() {
			return name;
		}

		public String getFilter() {
			return filter;
		}
	}

	@XmlElement(name = "named-filter")
	public Collection<NamedFilter> namedFilters;
	/**
	 * Not serialized and set only by the two-argument constructor, so the delegating getters below
	 * need an instance built that way.
	 */
	private EvidenceResource evidenceResource;

	public NamedFilters() {
		// JAXB
	}

	public NamedFilters(EvidenceResource evidenceResource, Map<String, String> namedFilters) {
		this.evidenceResource = evidenceResource;
		this.namedFilters = new ArrayList<>();
		// A null map gives an empty list, so after this constructor the element list is never
		// null.
		if (namedFilters != null) {
			for (Map.Entry<String, String> entry : namedFilters.entrySet()) {
				this.namedFilters.add(new NamedFilter(entry.getKey(), entry.getValue()));
			}
		}
	}

	public Collection<NamedFilter> getList() {
		return namedFilters;
	}

	@GET
	public NamedFilters getXml() {
		return this;
	}

	@Override
	public String getCompanyId() {
		return evidenceResource.getCompanyId();
	}

	@Override
	public Collection<DataType> getSupportedFormats() {
		// A new mutable list is built on each call, so a caller can change it without affecting
		// later calls.
		return new ArrayList<DataType>(Arrays.asList(DataType.xml, DataType.json));
	}

	@Override
	public String getName() {
		return "namedFilters.title";
	}

	@Override
	public String getShortName() {
		return "namedFilters.goBack";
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
