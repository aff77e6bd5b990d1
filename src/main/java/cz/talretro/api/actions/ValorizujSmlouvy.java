package cz.talretro.api.actions;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Element;

/**
 * Parameters of the revaluation of contracts; read by the company engine.
 */
@XmlRootElement(name = "talretro")
public class ValorizujSmlouvy {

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
