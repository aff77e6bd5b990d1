package cz.talretro.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A print report of an evidence.
 */
@XmlRootElement(name = "report")
@XmlAccessorType(XmlAccessType.FIELD)
public class ReportDescriptor {

	@XmlElement
	private String reportId;
	@XmlElement
	private String reportName;
	/** Preselected number of records (the "limit" of the report URL), null for the default. */
	@XmlElement
	private String predvybranyPocet;

	public ReportDescriptor() {
		// JAXB
	}

	public ReportDescriptor(String reportId, String reportName, String predvybranyPocet) {
		this.reportId = reportId;
		this.reportName = reportName;
		this.predvybranyPocet = predvybranyPocet;
	}

	public String getReportId() {
		return reportId;
	}

	public String getReportName() {
		return reportName;
	}

	public String getPredvybranyPocet() {
		return predvybranyPocet;
	}
}
