package cz.talretro.system;

import cz.talretro.net.server.TalreTroServer;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Version of the client installation that this server hands out (the server's own version).
 */
public final class InstallerInfo {

	private InstallerInfo() {
	}

	/**
	 * The server's version; {@link Version#DEFAULT} for a build without a release version.
	 */
	public static Version getInternalInstallerVersion() {
		return Version.parse(TalreTroServer.getVersion()).orElse(Version.DEFAULT);
	}

	/**
	 * A release version major.minor[.patch], e.g. "2024.3.1".
	 */
	public static final class Version {

		/** Stands for an unknown version; every release is newer. */
		public static final Version DEFAULT = new Version(0, 0, 0);

		private static final Pattern PATTERN = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?.*");

		private final int major;

		private final int minor;

		private final int patch;

		private Version(int major, int minor, int patch) {
			this.major = major;
			this.minor = minor;
			this.patch = patch;
		}

		/**
		 * Empty for null or a text that does not start with major.minor.
		 */
		public static Optional<Version> parse(String text) {
			if (text == null) {
				return Optional.empty();
			}
			final Matcher m = PATTERN.matcher(text.trim());
			if (!m.matches()) {
				return Optional.empty();
			}
			try {
				return Optional.of(new Version(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
						m.group(3) != null ? Integer.parseInt(m.group(3)) : 0));
			} catch (NumberFormatException e) {
				return Optional.empty();
			}
		}

		public boolean isMajorGreaterThan(Version other) {
			return major > other.major;
		}

		@Override
		public String toString() {
			return major + "." + minor + "." + patch;
		}
	}
}
