/*
 * JAXB root element "properties" that pairs an evidence name, written as the "evidence" attribute,
 * with property names written as repeated "property" elements.
 */
package cz.talretro.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Names of properties of one evidence (e.g. the properties that are hidden to the user).
 */
@XmlRootElement(name = "properties")
@XmlAccessorType(XmlAccessType.FIELD)
public class PropertyNames {

	@XmlAttribute(name = "evidence")
	private String evidence;

	@XmlElement(name = "property")
	private List<String> names = new ArrayList<String>();

	/**
	 * No-argument constructor for JAXB; names starts as an empty list, never null.
	 */
	public PropertyNames() {
	}

	public PropertyNames(String evidence, Collection<String> names) {
		this.evidence = evidence;
		// A null collection leaves the list empty. Otherwise the names are copied into this list,
		// so later changes to the caller's collection do not reach it.
		if (names != null) {
			this.names.addAll(names);
		}
	}

	public String getEvidence() {
		return evidence;
	}

	/**
	 * Returns the live list, so changing it changes what is marshalled.
	 */
	public List<String> getNames() {
		return names;
	}
}
