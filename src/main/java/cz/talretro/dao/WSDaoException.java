package cz.talretro.dao;

import cz.talretro.service.WSBusinessException;

/**
 * Failure of a data access operation (SQL error and the like). A business exception, so callers
 * that report business errors report this one too.
 */
public class WSDaoException extends WSBusinessException {
	private static final long serialVersionUID = 1L;

	public WSDaoException(String message, Throwable cause) {
		super(message, cause);
	}
}
