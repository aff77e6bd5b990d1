package cz.talretro.service;

/**
 * The one-time code failed and the client's clock differs from the server's so much that the codes
 * cannot match.
 */
public class WSTwoPhaseDifferentTimeException extends WSTwoPhaseNotAuthorizedException {

	private static final long serialVersionUID = 8017330125733437725L;

	public WSTwoPhaseDifferentTimeException() {
		super();
	}
}
