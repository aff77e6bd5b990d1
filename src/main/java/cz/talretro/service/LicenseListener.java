package cz.talretro.service;

/**
 * Collects the result of a license check: the most severe status reported and its message.
 */
public class LicenseListener {

	private CheckStatus checkStatus = CheckStatus.OK;
	private String message;

	/**
	 * Keeps the report when it is more severe than the one kept so far.
	 */
	void report(CheckStatus status, String statusMessage) {
		if (status.ordinal() > checkStatus.ordinal()) {
			this.checkStatus = status;
			this.message = statusMessage;
		}
	}

	public CheckStatus getCheckStatus() {
		return checkStatus;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Result of a license check, from the least to the most severe. A blocked status refuses the
	 * login; any other status that is not OK lets the user in with a warning.
	 */
	public enum CheckStatus {
		OK(false),
		WARRANTY_EXPIRED(false),
		NOT_YET_VALID(true),
		RENT_EXPIRED(true),
		EXPIRED(true);

		private final boolean blocked;

		CheckStatus(boolean blocked) {
			this.blocked = blocked;
		}

		public boolean isOk() {
			return this == OK;
		}

		public boolean isBlocked() {
			return blocked;
		}
	}
}
