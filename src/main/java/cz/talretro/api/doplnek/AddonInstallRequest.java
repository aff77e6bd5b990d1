package cz.talretro.api.doplnek;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Element;

/**
 * Body of the activation request of an add-on; its content is read by the company engine.
 */
@XmlRootElement(name = "talretro")
public class AddonInstallRequest {

	/** The elements of the body. */
	@XmlAnyElement
	private List<Element> content = new ArrayList<>();

	public List<Element> getContent() {
		return content;
	}

	public void setContent(List<Element> content) {
		this.content = content;
	}
}
