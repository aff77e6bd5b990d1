package cz.talretro.vo;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The licence group of a user as shown in the user's detail: the group and its licence variant.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseGroupInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private OpaqueId id;
	private String nazev;
	private String licenseVariant;
	private boolean isDefault;

	/** For JAXB only. */
	LicenseGroupInfo() {
	}

	public LicenseGroupInfo(OpaqueId id, String nazev, String licenseVariant, boolean isDefault) {
		this.id = id;
		this.nazev = nazev;
		this.licenseVariant = licenseVariant;
		this.isDefault = isDefault;
	}
}
