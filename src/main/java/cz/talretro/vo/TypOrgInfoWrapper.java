/*
 * Wraps a list of organisation types as one response: in XML, repeated typOrganizace elements
 * under a talretro root; in JSON, the typOrganizace key.
 */
package cz.talretro.vo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response listing organisation types.
 */
@XmlRootElement(name = "talretro")
@XmlAccessorType(XmlAccessType.FIELD)
public class TypOrgInfoWrapper implements TalretroWrapper {

	@XmlElement(name = "typOrganizace")
	@JsonProperty("typOrganizace")
	private List<TypOrgInfo> typyOrg;

	/** For JAXB only. */
	TypOrgInfoWrapper() {
	}

	public TypOrgInfoWrapper(Collection<? extends TypOrgInfo> typyOrg) {
		// Copies the collection, so later changes to the caller's collection do not reach the
		// response; a null collection throws NullPointerException.
		this.typyOrg = new ArrayList<>(typyOrg);
	}
}
