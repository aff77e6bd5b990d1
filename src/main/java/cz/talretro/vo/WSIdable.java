package cz.talretro.vo;

/**
 * An object with a numeric id.
 */
public interface WSIdable {

	int getId();
}
