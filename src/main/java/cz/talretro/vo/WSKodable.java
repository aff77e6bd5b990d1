package cz.talretro.vo;

/**
 * An object with a code (its short human readable identifier).
 */
public interface WSKodable {

	String getKod();
}
