/*
 * Serializable JAXB "permissions" element pairing a permission type with the features it allows,
 * read and written through its private fields since it has no getters.
 */
package cz.talretro.net.server.services.data;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="permissions")
public class PermissionProps implements Serializable {
	private static final long serialVersionUID = 1L;
	
	@XmlElement(name="permissionsType")
	private String permissionsType;
		
	/**
	 * Each feature string becomes its own repeated allowedFeatures element, with no wrapping
	 * element.
	 */
	@XmlElement(name="allowedFeatures")
	private List<String> allowedFeatures;
	
	public PermissionProps() {
		
	}
	
	public PermissionProps(String permissionsType, List<String> allowedFeatures) {
		this.permissionsType = permissionsType;
		this.allowedFeatures = allowedFeatures;
	}
}
