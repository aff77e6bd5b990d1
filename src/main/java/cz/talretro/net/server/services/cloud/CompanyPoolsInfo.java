/*
 * Mutable bean pairing a company id with the names of its database server pool and its application
 * server pool. It is the create payload and is also written by JAXB under companyPools.
 */
package cz.talretro.net.server.services.cloud;

public class CompanyPoolsInfo {

	private String companyId;
	private String dbServerPool;
	private String appServerPool;

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getDbServerPool() {
		return dbServerPool;
	}

	public void setDbServerPool(String dbServerPool) {
		this.dbServerPool = dbServerPool;
	}

	public String getAppServerPool() {
		return appServerPool;
	}

	public void setAppServerPool(String appServerPool) {
		this.appServerPool = appServerPool;
	}
}
