/*
 * Business error raised when another user already has the e-mail address; its fixed English
 * message does not include the address.
 */
package cz.talretro.service.exception;

import cz.talretro.service.WSBusinessException;

/**
 * Another user already has the e-mail address.
 */
public class WSUserEmailDuplicatedException extends WSBusinessException {

	private static final long serialVersionUID = 3118990812806870221L;

	public WSUserEmailDuplicatedException() {
		super("User e-mail is already used by another user");
	}
}
