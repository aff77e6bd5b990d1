/*
 * JSON-mapped CouchDB document holding the database server pool and the app server pool assigned
 * to one company of one instance, stored as db_server_pool and app_server_pool.
 */
package cz.talretro.net.server.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CouchCompanyPools extends ConventionDocument {

	private static final long serialVersionUID = 1512700407846142259L;

	static final String TYPE = "companyPools";

	/**
	 * Id prefix that follows the instance, so company c1 of instance inst has the id
	 * "inst@companyPools#c1".
	 */
	static final String ID_PART = TYPE + '#';

	private String dbServerPool;
	private String appServerPool;

	public CouchCompanyPools() {
	}

	@JsonProperty("db_server_pool")
	public String getDbServerPool() {
		return dbServerPool;
	}

	@JsonProperty("db_server_pool")
	public void setDbServerPool(String dbServerPool) {
		this.dbServerPool = dbServerPool;
	}

	@JsonProperty("app_server_pool")
	public String getAppServerPool() {
		return appServerPool;
	}

	@JsonProperty("app_server_pool")
	public void setAppServerPool(String appServerPool) {
		this.appServerPool = appServerPool;
	}

}
