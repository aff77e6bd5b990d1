/*
 * Mutable Parameters group for printing, fetched from a ParametersHolder by its class. A missing
 * entry is created through the no-argument constructor, so the three strings start null and both
 * flags start false. Because getParameter returns the kept instance, the setters change that
 * instance inside the holder directly.
 */
package cz.talretro.api;


/**
 * Parameters of a printed report (PDF): report name, language, signature, extended variant and
 * guiding lines.
 */
public class ReportParameters implements Parameters {

	/**
	 * Parameters extends Serializable, so this class can travel inside a serialized
	 * ParametersHolder map.
	 */
	private static final long serialVersionUID = 1L;

	private String reportName;
	private String reportLang;
	private String reportSign;
	private boolean extended;
	private boolean guidingLines;

	/**
	 * ParametersHolder.getParameter calls this constructor by reflection. Without it, that call
	 * throws IllegalStateException.
	 */
	public ReportParameters() {
	}

	public ReportParameters(String reportName, String reportLang, String reportSign, boolean extended, boolean guidingLines) {
		this.reportName = reportName;
		this.reportLang = reportLang;
		this.reportSign = reportSign;
		this.extended = extended;
		this.guidingLines = guidingLines;
	}

	/**
	 * @return report to print, null for the default report of the evidence
	 */
	public String getReportName() {
		// A null value is not replaced here; falling back to the evidence's default report is left
		// to the caller.
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getReportLang() {
		return reportLang;
	}

	public void setReportLang(String reportLang) {
		this.reportLang = reportLang;
	}

	public String getReportSign() {
		return reportSign;
	}

	public void setReportSign(String reportSign) {
		this.reportSign = reportSign;
	}

	public boolean isExtended() {
		return extended;
	}

	public void setExtended(boolean extended) {
		this.extended = extended;
	}

	public boolean isGuidingLines() {
		return guidingLines;
	}

	public void setGuidingLines(boolean guidingLines) {
		this.guidingLines = guidingLines;
	}

	@Override
	public String toString() {
		// Lists every field; ParametersHolder.toString prints this for each kept group.
		return "ReportParameters[reportName=" + reportName + ", reportLang=" + reportLang + ", reportSign=" + reportSign
				+ ", extended=" + extended + ", guidingLines=" + guidingLines + "]";
	}
}
