/*
 * JAXB maps the name to an XML attribute and the value to the element's text content through the
 * annotated getters. Both fields start null with the no-argument constructor used for
 * unmarshalling.
 */
package cz.talretro.net.server.services.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * One named system value, written as {@code <constant name="...">value</constant>}.
 */
public class Constant implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String value;

	public Constant() {
		// JAXB
	}

	public Constant(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@XmlAttribute
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlValue
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
