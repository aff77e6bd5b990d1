package cz.talretro.api.changes;


/**
 * Penalties collected when firing a web hook. The score is a delay in seconds.
 */
public enum HookPenalty {
	SERVER_ERROR_RESPONSE(60, true),
	BAD_STATUS_CODE_IN_RESPONSE(60, true),
	REQUEST_TIMED_OUT(60, true),
	REQUEST_EXCEPTION(60, true),
	REQUEST_TOOK_TOO_LONG(10, false),
	RESPONSE_HAD_BIG_BODY(5, false),
	PERMANENT_REDIRECT(1, false),
	INTERNAL_ERROR(60, true);

	public final int score;
	/** Whether the penalty means that the hook target did not accept the data. */
	public final boolean isFailure;

	HookPenalty(int score, boolean isFailure) {
		this.score = score;
		this.isFailure = isFailure;
	}
}
