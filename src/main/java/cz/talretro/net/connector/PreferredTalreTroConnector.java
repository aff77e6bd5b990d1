package cz.talretro.net.connector;

/**
 * The connector used inside this JVM, so that local callers skip the mini-RMI round trip.
 */
public final class PreferredTalreTroConnector {
	private static volatile TalreTroConnector connector;

	private PreferredTalreTroConnector() {
	}

	public static TalreTroConnector get() {
		return connector;
	}

	public static void set(TalreTroConnector talreTroConnector) {
		connector = talreTroConnector;
	}
}
