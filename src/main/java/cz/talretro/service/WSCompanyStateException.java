package cz.talretro.service;

import cz.talretro.WSApplicationException;
import cz.talretro.vo.DatabaseInfo;

/**
 * The company is in a state that does not allow the operation.
 */
public class WSCompanyStateException extends WSApplicationException {

	private static final long serialVersionUID = -1409364286420153283L;

	private final DatabaseInfo.DB_STAV state;

	public WSCompanyStateException(String dbNazev, DatabaseInfo.DB_STAV state) {
		super(String.format("Company '%s' is in state %s", dbNazev, state));
		this.state = state;
	}

	public DatabaseInfo.DB_STAV getState() {
		return state;
	}
}
