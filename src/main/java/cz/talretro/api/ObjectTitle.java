package cz.talretro.api;

import cz.talretro.vo.WSIdable;

/**
 * Builds the title of a record shown in the web interface.
 */
public interface ObjectTitle {

	String getTitle(WSIdable object);
}
