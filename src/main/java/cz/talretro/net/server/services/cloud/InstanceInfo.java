/*
 * JAXB bean for one cloud instance, mapped field by field through XmlAccessType.FIELD, so the XML
 * element names come from the field annotations and the getters and setters play no part in it.
 * hosts and ports are repeated host and port elements and stay null, not empty, when none are
 * given. Pools and the parent are referenced by id strings, and nothing here resolves or validates
 * them.
 */
package cz.talretro.net.server.services.cloud;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Cloud instance: the addresses it answers on ("*" for any host or port), its pools, its parent
 * instance and the fingerprints that authenticate its administrators.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class InstanceInfo {

	@XmlElement
	private String id;
	@XmlElement(name = "host")
	private String[] hosts;
	@XmlElement(name = "port")
	private String[] ports;
	@XmlElement
	private String dbServerPool;
	@XmlElement
	private String appServerPool;
	/**
	 * Because of the explicit element name, renaming this field leaves the XML unchanged; under
	 * field access, the field name would otherwise be the element name.
	 */
	@XmlElement(name = "parentInstance")
	private String parentInstace;
	@XmlElement
	private String adminKeyFingerprint;
	@XmlElement
	private String caCertFingerprint;
	@XmlElement
	private String caCommonNameRegex;
	/**
	 * Null when not given (e.g. a new instance from the REST call), which leaves the stored flag as
	 * it is.
	 */
	@XmlElement
	private Boolean blocked;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String[] getHosts() {
		return hosts;
	}

	public void setHosts(String[] hosts) {
		this.hosts = hosts;
	}

	public String[] getPorts() {
		return ports;
	}

	public void setPorts(String[] ports) {
		this.ports = ports;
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

	public String getParentInstace() {
		return parentInstace;
	}

	public void setParentInstace(String parentInstace) {
		this.parentInstace = parentInstace;
	}

	public String getAdminKeyFingerprint() {
		return adminKeyFingerprint;
	}

	public void setAdminKeyFingerprint(String adminKeyFingerprint) {
		this.adminKeyFingerprint = adminKeyFingerprint;
	}

	public String getCaCertFingerprint() {
		return caCertFingerprint;
	}

	public void setCaCertFingerprint(String caCertFingerprint) {
		this.caCertFingerprint = caCertFingerprint;
	}

	public String getCaCommonNameRegex() {
		return caCommonNameRegex;
	}

	public void setCaCommonNameRegex(String caCommonNameRegex) {
		this.caCommonNameRegex = caCommonNameRegex;
	}

	/**
	 * Returns the boxed Boolean, so callers can receive null; under field access this getter does
	 * not affect the XML.
	 */
	public Boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(Boolean blocked) {
		this.blocked = blocked;
	}
}
