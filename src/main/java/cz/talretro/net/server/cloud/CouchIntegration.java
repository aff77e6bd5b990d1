/*
 * Plain Jackson bean for a CouchDB document. Each of its four fields is read and written under the
 * snake_case JSON name set by @JsonProperty on both accessors, so the Java names can change
 * without changing stored documents.
 */
package cz.talretro.net.server.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * Registration of the instance with an external integration service
 * ("instance@integration#service"): the key pair and the reference the service knows the instance
 * by.
 */
public class CouchIntegration extends ConventionDocument {

	private static final long serialVersionUID = 3315440254880120337L;

	/**
	 * ID_PART is derived from TYPE, so changing TYPE also changes the "integration#" segment that
	 * comes before the service name in the id.
	 */
	static final String TYPE = "integration";
	static final String ID_PART = TYPE + "#";

	private String instanceRef;
	private String privateKey;
	private String publicKey;
	private Date registeredAt;

	@JsonProperty("instance_ref")
	public String getInstanceRef() {
		return instanceRef;
	}

	@JsonProperty("instance_ref")
	public void setInstanceRef(String instanceRef) {
		this.instanceRef = instanceRef;
	}

	@JsonProperty("private_key")
	public String getPrivateKey() {
		return privateKey;
	}

	@JsonProperty("private_key")
	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	@JsonProperty("public_key")
	public String getPublicKey() {
		return publicKey;
	}

	@JsonProperty("public_key")
	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	@JsonProperty("registered_at")
	public Date getRegisteredAt() {
		return registeredAt;
	}

	@JsonProperty("registered_at")
	public void setRegisteredAt(Date registeredAt) {
		this.registeredAt = registeredAt;
	}
}
