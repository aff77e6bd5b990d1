package cz.talretro.net.server.action;

/**
 * Lets an implementer report the identifier of the company it works with.
 */
public interface Companyable {

	/**
	 * Vrátí číslo daného oboru (společnosti)
	 */
	public String 	getCompanyId();
}
