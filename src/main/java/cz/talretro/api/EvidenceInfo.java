package cz.talretro.api;


/**
 * Localized information about an evidence for menus and forms.
 */
public interface EvidenceInfo {

	String getName();

	String getDescription();

	/** @return name of the image of the evidence */
	String getImage();
}
