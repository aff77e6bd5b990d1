package cz.talretro.api;


/**
 * The root element of an imported document is not the expected one.
 */
public class InvalidRootElementException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String elementName;

	public InvalidRootElementException(String elementName) {
		super("Invalid root element: " + elementName);
		this.elementName = elementName;
	}

	public String getElementName() {
		return elementName;
	}
}
