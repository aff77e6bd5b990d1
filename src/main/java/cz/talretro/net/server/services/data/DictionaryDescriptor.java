/*
 * Root element named talretro, carrying a fixed version attribute and the word list nested in a
 * dictionary wrapper element, one word element per entry. The collection passed to the constructor
 * is stored, and getWords returns that same reference; without one, it stays null.
 */
package cz.talretro.net.server.services.data;

import java.io.Serializable;
import java.util.Collection;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Translation dictionary of an evidence: Czech names with their English counterparts.
 */
@XmlRootElement(name = "talretro")
public class DictionaryDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A public final field, so every marshalled instance writes version 1.0.
	 */
	@XmlAttribute
	public final String version = "1.0";

	private Collection<WordDescriptor> words;

	public DictionaryDescriptor() {
		// JAXB
	}

	public DictionaryDescriptor(Collection<WordDescriptor> words) {
		this.words = words;
	}

	@XmlElementWrapper(name = "dictionary")
	@XmlElement(name = "word")
	public Collection<WordDescriptor> getWords() {
		return words;
	}

}
