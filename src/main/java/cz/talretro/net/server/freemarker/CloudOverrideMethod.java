/*
 * Locates optional override templates named type/name.ftl under the configured cloud override
 * directory. isTemplate reports whether such a file exists, and include returns its path under the
 * /!cloudOverride prefix, or null when there is none.
 */
package cz.talretro.net.server.freemarker;

import cz.talretro.net.server.DatabaseManagerFactory;

import java.io.File;

public class CloudOverrideMethod {
	/**
	 * find the override file
	 */
	public static File find(final String type, final String name) {
		final String dir = DatabaseManagerFactory.instance().getVariables()
			.getCloudOverrideDir();
		// The directory string is joined to the type without a separator, so the configured
		// directory must end with one.
		final File f = new File(dir + type + File.separatorChar + name
			+ ".ftl");
		if (f.exists()) {
			return f;
		}
		return null;
	}

	public boolean isTemplate(final String type, final String name) {
		return find(type, name) != null;
	}

	public String include(final String type, final String name) {
		final File f = find(type, name);
		if (f != null) {
			return "/!cloudOverride" + File.separatorChar + type
				+ File.separatorChar + name + ".ftl";
		}
		return null;
	}

}
