/*
 * JAXB-mapped pair of report id and name, written as child elements. It has no root element of its
 * own and appears as the "report" items of ReportDescriptorsSimple.
 */
package cz.talretro.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A configurable report of the company.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ReportDescriptorSimple {

	@XmlElement
	private String reportId;
	@XmlElement
	private String reportName;

	/**
	 * Needed by JAXB; both fields stay null until unmarshalled.
	 */
	public ReportDescriptorSimple() {
		// JAXB
	}

	public ReportDescriptorSimple(String reportId, String reportName) {
		this.reportId = reportId;
		this.reportName = reportName;
	}

	public String getReportId() {
		return reportId;
	}

	public String getReportName() {
		return reportName;
	}
}
