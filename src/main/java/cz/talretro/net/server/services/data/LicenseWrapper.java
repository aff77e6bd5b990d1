package cz.talretro.net.server.services.data;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.vo.license.License;

import javax.ws.rs.GET;
import javax.ws.rs.core.SecurityContext;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Resource of one licence: GET answers the licence itself (XML/JSON, or the HTML view). Subclasses
 * add the operations on the licence.
 */
@XmlRootElement(name = "talretro")
@ImplicitProduces("text/html")
public class LicenseWrapper {

	@XmlAttribute
	public final String version = "1.0";

	private License license;
	private SecurityContext securityContext;

	protected LicenseWrapper() {
		// JAXB
	}

	public LicenseWrapper(License license, SecurityContext securityContext) {
		this.license = license;
		this.securityContext = securityContext;
	}

	/**
	 * A plain LicenseWrapper, not the subclass: JAXB writes only the class that carries the root
	 * element.
	 */
	@GET
	public LicenseWrapper getXml() {
		return new LicenseWrapper(license, securityContext);
	}

	@XmlElement(name = "license")
	public License getLicense() {
		return license;
	}

	@XmlTransient
	public SecurityContext getSecurityContext() {
		return securityContext;
	}

}
