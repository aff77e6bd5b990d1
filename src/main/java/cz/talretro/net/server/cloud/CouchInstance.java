/*
 * Jackson-mapped CouchDB document for one instance. It holds the host and port values the instance
 * answers on, the ids of its db and app server pools, and an optional parent instance. It also
 * keeps the fingerprints of an admin key and a CA certificate, a CA common-name regex, and a
 * blocked flag. Each JSON name, whether snake_case or camelCase, is set by its JsonProperty, and
 * CouchInstanceViews looks instances up through views over these documents.
 */
package cz.talretro.net.server.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CouchInstance extends ConventionDocument {
	private static final long serialVersionUID = 2969045987963600047L;

	final static String TYPE = "instance";
	final static String ID = TYPE;

	/**
	 * Hosts and ports are strings, so they line up with the text keys, including "*", that
	 * findInstanceByHostAndPort queries with.
	 */
	private String hosts[], ports[], dbServerPool, appServerPool, parentInstance,
			adminKeyFingerprint, caCertFingerprint, caCommonNameRegex;
	/**
	 * A plain boolean, so a document without "blocked" reads as false.
	 */
	private boolean blocked;

	@JsonProperty("hosts")
	public String[] getHosts() {
		return hosts;
	}

	@JsonProperty("hosts")
	public void setHosts(String[] hosts) {
		this.hosts = hosts;
	}

	@JsonProperty("ports")
	public String[] getPorts() {
		return ports;
	}

	@JsonProperty("ports")
	public void setPorts(String[] ports) {
		this.ports = ports;
	}

	@JsonProperty("dbServerPool")
	public String getDbServerPool() {
		return dbServerPool;
	}

	@JsonProperty("dbServerPool")
	public void setDbServerPool(String dbServerPool) {
		this.dbServerPool = dbServerPool;
	}

	@JsonProperty("appServerPool")
	public String getAppServerPool() {
		return appServerPool;
	}

	@JsonProperty("appServerPool")
	public void setAppServerPool(String appServerPool) {
		this.appServerPool = appServerPool;
	}

	@JsonProperty("parent_instance")
	public String getParentInstance() {
		return parentInstance;
	}

	@JsonProperty("parent_instance")
	public void setParentInstance(String instance) {
		this.parentInstance = instance;
	}

	@JsonProperty("admin_key_fingerprint")
	public String getAdminKeyFingerprint() {
		return adminKeyFingerprint;
	}

	@JsonProperty("admin_key_fingerprint")
	public void setAdminKeyFingerprint(String fingerprint) {
		this.adminKeyFingerprint = fingerprint;
	}

	@JsonProperty("ca_cert_fingerprint")
	public String getCaCertFingerprint() {
		return caCertFingerprint;
	}

	@JsonProperty("ca_cert_fingerprint")
	public void setCaCertFingerprint(String caCertFingerprint) {
		this.caCertFingerprint = caCertFingerprint;
	}

	@JsonProperty("ca_common_name_regex")
	public String getCaCommonNameRegex() {
		return caCommonNameRegex;
	}

	@JsonProperty("ca_common_name_regex")
	public void setCaCommonNameRegex(String caCommonNameRegex) {
		this.caCommonNameRegex = caCommonNameRegex;
	}

	@JsonProperty("blocked")
	public boolean isBlocked() {
		return blocked;
	}

	@JsonProperty("blocked")
	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}
}
