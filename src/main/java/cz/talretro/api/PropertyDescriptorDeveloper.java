package cz.talretro.api;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Full description of a property of an evidence, as published in the API documentation.
 */
@XmlRootElement(name = "property")
@XmlAccessorType(XmlAccessType.FIELD)
public class PropertyDescriptorDeveloper implements PropertyDescriptor {

	@XmlElement
	private String propertyName;
	/** Name of the property before it was renamed, null when not renamed. */
	@XmlElement
	private String originalPropertyName;
	@XmlElement
	private PropertyType type;
	@XmlElement
	private EvidenceType fkEvidenceType;
	@XmlElement
	private boolean isWritable;
	@XmlElement
	private boolean isOverWritable;
	@XmlElement
	private boolean showToUser;
	@XmlTransient
	private List<LokCisDescriptor> possibleValues;
	/** URL of the evidence of a foreign key; filled in by the server. */
	@XmlElement
	public String url;

	public PropertyDescriptorDeveloper() {
		// JAXB
	}

	public PropertyDescriptorDeveloper(String propertyName, String originalPropertyName, PropertyType type, EvidenceType fkEvidenceType,
			boolean isWritable, boolean isOverWritable, boolean showToUser, List<LokCisDescriptor> possibleValues) {
		this.propertyName = propertyName;
		this.originalPropertyName = originalPropertyName;
		this.type = type;
		this.fkEvidenceType = fkEvidenceType;
		this.isWritable = isWritable;
		this.isOverWritable = isOverWritable;
		this.showToUser = showToUser;
		this.possibleValues = possibleValues;
	}

	@Override
	public String getPropertyName() {
		return propertyName;
	}

	public String getOriginalPropertyName() {
		return originalPropertyName;
	}

	@Override
	public PropertyType getType() {
		return type;
	}

	@Override
	public EvidenceType getFkEvidenceType() {
		return fkEvidenceType;
	}

	public boolean getIsWritable() {
		return isWritable;
	}

	public boolean getIsOverWritable() {
		return isOverWritable;
	}

	public boolean getShowToUser() {
		return showToUser;
	}

	/** @return the values of a {@link PropertyType#select} property */
	public List<LokCisDescriptor> getPossibleValues() {
		return possibleValues;
	}
}
