package cz.talretro.vo;

import cz.talretro.WSApplicationException;

/**
 * A request named a property that the object does not have.
 */
public class UnknownPropertyException extends WSApplicationException {
	private static final long serialVersionUID = 1L;

	public UnknownPropertyException(String message) {
		super(message);
	}
}
