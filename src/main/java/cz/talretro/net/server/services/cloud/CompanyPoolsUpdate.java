/*
 * Update request holding the target company id and the new pool names to set.
 */
package cz.talretro.net.server.services.cloud;

public class CompanyPoolsUpdate {

	public String companyId;
	public String setDbServerPool;
	public String setAppServerPool;
}
