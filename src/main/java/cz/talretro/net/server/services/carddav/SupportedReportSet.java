/*
 * JAXB root element for the DAV supported-report-set property, writing each held SupportedReport
 * as a supported-report child.
 */
package cz.talretro.net.server.services.carddav;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "supported-report-set", namespace = "DAV:")
public class SupportedReportSet {

	@XmlElement(name = "supported-report", namespace = "DAV:")
	private Collection<SupportedReport> reports;

	public SupportedReportSet() {
	}

	/**
	 * Wraps each name in its own SupportedReport, in input order, so an empty collection yields no
	 * child elements. The no-arg constructor leaves the list null.
	 */
	public SupportedReportSet(Collection<String> reports) {
		this.reports = new ArrayList<SupportedReport>();
		for (String report : reports) {
			this.reports.add(new SupportedReport(report));
		}
	}
}
