package cz.talretro.api;

import cz.talretro.vo.WSIdable;

import java.util.List;

/**
 * How a property of a record is edited: whether it is shown and which values may be chosen.
 */
public class EditInfo {

	/** visible, any value */
	public static final EditInfo EMPTY = new EditInfo(true, null);

	private final boolean visible;
	private final List<? extends WSIdable> possibleValues;

	/**
	 * @param possibleValues null when the value is not restricted
	 */
	public EditInfo(boolean visible, List<? extends WSIdable> possibleValues) {
		this.visible = visible;
		this.possibleValues = possibleValues;
	}

	public boolean getVisible() {
		return visible;
	}

	public List<? extends WSIdable> getPossibleValues() {
		return possibleValues;
	}
}
