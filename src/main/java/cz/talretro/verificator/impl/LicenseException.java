package cz.talretro.verificator.impl;

import java.io.IOException;

/**
 * Root of the license reading and verification errors: whoever reads a license may catch this one
 * type. It is an IOException because a license is read from stored or downloaded data, and the
 * callers that read it over the network handle both alike.
 */
public class LicenseException extends IOException {

	private static final long serialVersionUID = -2283557196913101733L;

	public LicenseException(String message) {
		super(message);
	}

	public LicenseException(String message, Throwable cause) {
		super(message, cause);
	}
}
