package cz.talretro.vo;

/**
 * An item of a code list (a named record such as an address book entry).
 */
public interface WSCiselnikAPI {

	String getNazev();
}
