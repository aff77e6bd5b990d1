package cz.talretro.api.parametr;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Element;

/**
 * Requests for values of parameters; the company engine fills the values into the same elements.
 */
@XmlRootElement(name = "talretro")
public class ParameterValueWrapper {

	/** One element per requested parameter value. */
	@XmlAnyElement
	private List<Element> paramValueRequests = new ArrayList<>();

	public ParameterValueWrapper() {
	}

	public List<Element> getParamValueRequests() {
		return paramValueRequests;
	}

	public void setParamValueRequests(List<Element> paramValueRequests) {
		this.paramValueRequests = paramValueRequests;
	}
}
