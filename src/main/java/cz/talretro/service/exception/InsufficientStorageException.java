package cz.talretro.service.exception;

/**
 * The disk has not enough free space for the upload (answered with 507). The technical message is
 * for the log; the user gets the bundle text: in the cloud without server details, otherwise with
 * the reserve and the directory to clean.
 */
public class InsufficientStorageException extends RuntimeException {

	private static final long serialVersionUID = -8630406302733214003L;

	private final boolean cloud;
	private final long reserveGb;
	private final String directory;

	public InsufficientStorageException(String message, boolean cloud, long reserveGb, String directory) {
		super(message);
		this.cloud = cloud;
		this.reserveGb = reserveGb;
		this.directory = directory;
	}

	public String getMessageKey() {
		return cloud ? "insufficientStorageCloud" : "insufficientStorage";
	}

	public String getMessageFallback() {
		return cloud
				? "Na serveru není dostatek volného místa. Kontaktujte prosím podporu."
				: "Na disku serveru není dostatek volného místa (nutná rezerva %p GB) v adresáři %p.";
	}

	public Object[] getMessageParams() {
		return cloud ? new Object[0] : new Object[] { reserveGb, directory };
	}
}
