package cz.talretro.api;


/**
 * Description of one property of an evidence record.
 */
public interface PropertyDescriptor {

	/** Type of the value of a property. */
	enum PropertyType {
		string, integer, numeric, logic, date, datetime, select
	}

	String getPropertyName();

	PropertyType getType();

	/** @return evidence the property refers to, null when it is not a foreign key */
	EvidenceType getFkEvidenceType();
}
