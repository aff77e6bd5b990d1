package cz.talretro.service.exception;

import cz.talretro.service.WSServerRTException;

/**
 * The license group (or the default group) that the data points to does not exist.
 */
public class LicenseGroupNotFoundException extends WSServerRTException {

	private static final long serialVersionUID = 2004906925183286930L;

	public LicenseGroupNotFoundException(String message) {
		super(message);
	}
}
