/*
 * Stand-in for the maker's svninfo library (not served by any registry): the version and revision
 * of a build, as the build wrote them.
 */
package cz.softeu.svninfo;

public class VersionInfo {

	private final String version;
	private final String revision;

	public VersionInfo(String version, String revision) {
		this.version = version;
		this.revision = revision;
	}

	public String getVersion() {
		return version;
	}

	public String getRevision() {
		return revision;
	}
}
