/*
 * Root element named talretro, carrying a fixed version attribute and the permission entries
 * nested in an evidences wrapper element, one evidence element each. The constructor stores the
 * given collection, and getEvidences returns that same reference; the no-argument constructor
 * leaves it null.
 */
package cz.talretro.net.server.services.data;

import java.io.Serializable;
import java.util.Collection;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Permissions of the current user on all evidences of a company.
 */
@XmlRootElement(name = "talretro")
public class EvidencePermissions implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A public final field, so every marshalled instance writes version 1.0.
	 */
	@XmlAttribute
	public final String version = "1.0";

	private Collection<EvidencePermission> evidences;

	public EvidencePermissions() {
		// JAXB
	}

	public EvidencePermissions(Collection<EvidencePermission> evidences) {
		this.evidences = evidences;
	}

	@XmlElementWrapper(name = "evidences")
	@XmlElement(name = "evidence")
	public Collection<EvidencePermission> getEvidences() {
		return evidences;
	}

}
