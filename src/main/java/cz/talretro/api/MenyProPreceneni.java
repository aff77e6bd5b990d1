package cz.talretro.api;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Currencies to be revalued when closing an accounting period.
 */
@XmlRootElement(name = "meny-pro-preceneni")
public class MenyProPreceneni {

	/** Codes of the currencies. */
	@XmlElement(name = "mena")
	public List<String> meny = new ArrayList<>();

	public MenyProPreceneni() {
		// JAXB
	}

	public MenyProPreceneni(List<String> meny) {
		this.meny = meny;
	}

	public List<String> getMeny() {
		return meny;
	}
}
