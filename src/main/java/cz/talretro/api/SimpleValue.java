package cz.talretro.api;


/**
 * A simple value offered in a choice of the web interface (e.g. a contact, a cash desk).
 */
public interface SimpleValue {
}
