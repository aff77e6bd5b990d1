/*
 * Stand-in for the maker's svninfo library (not served by any registry). The build writes
 * svninfo/<module>.properties (keys version and revision) into the classpath; a module without
 * that resource has no version info.
 */
package cz.softeu.svninfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class SVNInfo {

	private SVNInfo() {
	}

	/**
	 * @return the version info of the module, or null where the build wrote none
	 */
	public static VersionInfo fetchVersion(String module) {
		try (InputStream in = SVNInfo.class.getResourceAsStream("/svninfo/" + module + ".properties")) {
			if (in == null) {
				return null;
			}
			Properties props = new Properties();
			props.load(in);
			return new VersionInfo(props.getProperty("version"), props.getProperty("revision"));
		} catch (IOException e) {
			return null;
		}
	}
}
