package cz.talretro.util;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the directories of the installation. The server's jars lie in the lib directory of the
 * installation; when the classes are not loaded from a jar (run from a build), the working
 * directory stands in for both.
 */
public final class DirectoryDetection {

	private static final Logger LOG = LoggerFactory.getLogger(DirectoryDetection.class);

	/** System property that states the install type explicitly (a name of {@link InstallType}). */
	public static final String INSTALL_TYPE_PROPERTY = "talretro.installType";

	private static final String DATA_DIR_NAME = "TalreTro";

	public enum InstallType {
		/** server package (Linux), listening publicly by default */
		SERVER,
		/** desktop installation (Windows, macOS), local access only */
		DESKTOP,
		/** classes run from a build directory */
		DEVEL
	}

	private DirectoryDetection() {
	}

	/**
	 * The directory holding the server's jars.
	 */
	public static String getInstallLibDir() {
		final File jar = codeSourceFile();
		if (jar == null || jar.isDirectory()) {
			return SystemUtils.USER_DIR;
		}
		return jar.getParentFile().getAbsolutePath();
	}

	/**
	 * The installation directory: the parent of the lib directory.
	 */
	public static String getInstallDir() {
		final File jar = codeSourceFile();
		if (jar == null || jar.isDirectory()) {
			return SystemUtils.USER_DIR;
		}
		final File libDir = jar.getParentFile();
		return libDir.getParentFile() != null ? libDir.getParentFile().getAbsolutePath() : libDir.getAbsolutePath();
	}

	public static InstallType getInstallType() {
		final String explicit = System.getProperty(INSTALL_TYPE_PROPERTY);
		if (explicit != null) {
			try {
				return InstallType.valueOf(explicit.trim().toUpperCase());
			} catch (IllegalArgumentException e) {
				LOG.warn("Unknown install type '{}' in {}", explicit, INSTALL_TYPE_PROPERTY);
			}
		}
		final File jar = codeSourceFile();
		if (jar == null || jar.isDirectory()) {
			return InstallType.DEVEL;
		}
		return SystemUtils.IS_OS_WINDOWS || SystemUtils.IS_OS_MAC ? InstallType.DESKTOP : InstallType.SERVER;
	}

	/**
	 * The user's data directory of the application, ending with a file separator: on Windows
	 * under %APPDATA% (null when that is not set), elsewhere under the home directory.
	 */
	public static String getTalretroDataDir() {
		if (SystemUtils.IS_OS_WINDOWS) {
			final String appData = System.getenv("APPDATA");
			return appData == null ? null : appData + File.separator + DATA_DIR_NAME + File.separator;
		}
		return SystemUtils.USER_HOME + File.separator + "." + DATA_DIR_NAME.toLowerCase() + File.separator;
	}

	private static File codeSourceFile() {
		final CodeSource cs = DirectoryDetection.class.getProtectionDomain().getCodeSource();
		if (cs == null || cs.getLocation() == null) {
			return null;
		}
		try {
			return new File(cs.getLocation().toURI());
		} catch (URISyntaxException | IllegalArgumentException e) {
			return null;
		}
	}
}
