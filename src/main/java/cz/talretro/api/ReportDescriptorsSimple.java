/*
 * JAXB root element "reports" that holds ReportDescriptorSimple entries as repeated "report"
 * elements, with a "version" attribute that defaults to 1.0.
 */
package cz.talretro.api;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * List of configurable reports (REST entity).
 */
@XmlRootElement(name = "reports")
public class ReportDescriptorsSimple {

	@XmlAttribute
	public String version = "1.0";

	@XmlElement(name = "report")
	public Collection<ReportDescriptorSimple> reportDescriptors;

	public ReportDescriptorsSimple() {
		// JAXB
		this.reportDescriptors = new ArrayList<>();
	}

	/**
	 * Keeps the given collection itself, not a copy. Passing null leaves the list null, unlike the
	 * no-argument constructor, which starts with an empty list.
	 */
	public ReportDescriptorsSimple(Collection<ReportDescriptorSimple> reportDescriptors) {
		this.reportDescriptors = reportDescriptors;
	}

	/**
	 * Returns the same collection that is marshalled, so entries can be added or removed through
	 * it.
	 */
	public Collection<ReportDescriptorSimple> getList() {
		return reportDescriptors;
	}
}
