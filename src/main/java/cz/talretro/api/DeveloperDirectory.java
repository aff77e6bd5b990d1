package cz.talretro.api;


/**
 * Directory with developer overrides of templates and assets ("developerDirectory"), laid out as
 * &lt;path&gt;/&lt;instance&gt;/&lt;company|!all&gt;/... ; null when not configured.
 */
public final class DeveloperDirectory {

	public static volatile String path;

	private DeveloperDirectory() {
	}
}
