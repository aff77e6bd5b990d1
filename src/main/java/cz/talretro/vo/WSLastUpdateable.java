package cz.talretro.vo;

import java.util.Calendar;

/**
 * An object that knows when it was last changed.
 */
public interface WSLastUpdateable {

	Calendar getLastUpdate();
}
