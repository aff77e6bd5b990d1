/*
 * Unchecked exception carrying the name of a missing company, which it keeps for localized
 * messages and also puts into its plain English message.
 */
package cz.talretro.net.server.http.error;

public class CompanyNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 3537676526002935817L;

	private final String companyName;

	public CompanyNotFoundException(String companyName) {
		super("Company '" + companyName + "' does not exist.");
		this.companyName = companyName;
	}

	public String getCompanyName() {
		return companyName;
	}

}
