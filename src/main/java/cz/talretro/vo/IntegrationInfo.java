package cz.talretro.vo;

import java.io.Serializable;
import java.util.Date;

/**
 * Registration of this instance with an external service (table csintegration): the instance's
 * reference there, its key pair and the time the registration was confirmed (null until then).
 */
public class IntegrationInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private IntegrationService service;
	private String instanceRef;
	private String privateKey;
	private String publicKey;
	private Date registeredAt;

	public IntegrationInfo() {
	}

	public IntegrationService getService() {
		return service;
	}

	public void setService(IntegrationService service) {
		this.service = service;
	}

	public String getInstanceRef() {
		return instanceRef;
	}

	public void setInstanceRef(String instanceRef) {
		this.instanceRef = instanceRef;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public Date getRegisteredAt() {
		return registeredAt;
	}

	public void setRegisteredAt(Date registeredAt) {
		this.registeredAt = registeredAt;
	}

	@Override
	public String toString() {
		return "IntegrationInfo[" + service + ", " + instanceRef + "]";
	}
}
