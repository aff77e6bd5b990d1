package cz.talretro.service;

/**
 * The password was right but the second factor (one-time code) was missing or wrong.
 */
public class WSTwoPhaseNotAuthorizedException extends WSNotAuthorizedException {

	private static final long serialVersionUID = -4431372279722233402L;

	public WSTwoPhaseNotAuthorizedException() {
		super("Two-phase authentication failed");
	}
}
