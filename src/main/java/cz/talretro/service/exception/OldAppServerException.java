package cz.talretro.service.exception;

/**
 * The company database has a newer schema than this server can work with.
 */
public class OldAppServerException extends RuntimeException {

	private static final long serialVersionUID = -1191236101690744011L;

	private final String companyId;

	public OldAppServerException(String companyId, long databaseVersion, long serverVersion) {
		super(String.format("Database of company '%s' has version %d, this server supports up to %d", companyId,
				databaseVersion, serverVersion));
		this.companyId = companyId;
	}

	public String getCompanyId() {
		return companyId;
	}
}
