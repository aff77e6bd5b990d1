package cz.talretro.service;

import cz.talretro.WSApplicationException;

/**
 * No company with the given database name (or it is not visible to the user).
 */
public class WSCompanyNotFoundException extends WSApplicationException {

	private static final long serialVersionUID = 5311794151012404497L;

	public WSCompanyNotFoundException(String dbNazev) {
		super(String.format("Company '%s' not found", dbNazev));
	}
}
