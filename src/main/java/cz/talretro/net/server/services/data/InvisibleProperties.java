/*
 * JAXB root element that lists, for one company, the hidden property names of each evidence. Each
 * PropertyNames item is written as a repeated evidence element next to the fixed version
 * attribute.
 */
package cz.talretro.net.server.services.data;

import cz.talretro.api.PropertyNames;

import java.io.Serializable;
import java.util.Collection;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * For each evidence of a company, the property names hidden from the current user.
 */
@XmlRootElement(name = "invisible-list")
public class InvisibleProperties implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlAttribute
	public final String version = "1.0";
	@XmlElement
	public String companyId;
	@XmlElement
	public String companyName;
	@XmlElement(name = "evidence")
	public Collection<PropertyNames> evidences;

	public InvisibleProperties() {
		// JAXB
	}

	public InvisibleProperties(String companyId, String companyName, Collection<PropertyNames> evidences) {
		this.companyId = companyId;
		this.companyName = companyName;
		// The collection is stored by reference, so later changes made by the caller appear in the
		// written document.
		this.evidences = evidences;
	}

}
