package cz.talretro.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One possible value of a property with a localized list of values.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class LokCisDescriptor {

	@XmlElement
	private String key;
	@XmlElement
	private String name;

	public LokCisDescriptor() {
		// JAXB
	}

	public LokCisDescriptor(String key, String name) {
		this.key = key;
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}
}
