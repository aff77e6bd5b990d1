package cz.talretro.api;


/**
 * Whether an action is shown among services instead of the toolbar: never, always, or on mobile
 * devices only.
 */
public enum ActionDescriptorIsService {
	NO,
	YES,
	ON_MOBILE;

	public boolean isYes() {
		return this == YES;
	}

	public boolean isOnMobile() {
		return this == ON_MOBILE;
	}
}
