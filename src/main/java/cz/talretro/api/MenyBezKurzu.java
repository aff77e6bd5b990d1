package cz.talretro.api;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Currencies without an exchange rate for closing an accounting period.
 */
@XmlRootElement(name = "meny-bez-kurzu")
public class MenyBezKurzu {

	/** Codes of the currencies. */
	@XmlElement(name = "mena")
	public List<String> meny = new ArrayList<>();

	public MenyBezKurzu() {
		// JAXB
	}

	public MenyBezKurzu(List<String> meny) {
		this.meny = meny;
	}

	public List<String> getMeny() {
		return meny;
	}
}
