package cz.talretro.service;

/**
 * pg_restore failed or the backup was refused. The error code is a bundle key; the command and the
 * tool's output are kept for the log and the detail.
 */
public class PgRestoreRTException extends WSServerRTException {

	private static final long serialVersionUID = -4873437046040519262L;

	private final String command;
	private final String output;

	public PgRestoreRTException(String errorCode, String command, String output) {
		super(errorCode, new RuntimeException(command + "\n" + output));
		this.command = command;
		this.output = output;
	}

	@Override
	public String toString() {
		return super.toString() + " [command: " + command + ", output: " + output + "]";
	}
}
