/*
 * Non-root JAXB type holding one report string, written as a DAV report child. SupportedReportSet
 * wraps each string in one of these.
 */
package cz.talretro.net.server.services.carddav;

import javax.xml.bind.annotation.XmlElement;

public class SupportedReport {

	@XmlElement(name = "report", namespace = "DAV:")
	private String report;

	public SupportedReport() {
	}

	public SupportedReport(String report) {
		this.report = report;
	}

	public String getReport() {
		return report;
	}
}
