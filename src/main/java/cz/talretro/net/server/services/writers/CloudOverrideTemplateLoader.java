/*
 * Freemarker template loader that resolves names starting with PREFIX2 to files in the cloud
 * override directory read from DatabaseManagerFactory's variables. A name without the prefix, or
 * one whose file does not exist, returns null.
 */
package cz.talretro.net.server.services.writers;

import cz.talretro.net.server.DatabaseManagerFactory;

import freemarker.cache.URLTemplateLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class CloudOverrideTemplateLoader extends URLTemplateLoader {

	public static final String PREFIX2 = "!cloudOverride";
	/**
	 * Slash-led form of PREFIX2. getURL compares names against PREFIX2 only.
	 */
	public static final String PREFIX = "/" + PREFIX2;

	@Override
	protected URL getURL(String name) {
		if (name.startsWith(PREFIX2)) {
			// "!cloudOverride/a.ftl" becomes "/a.ftl", which is then joined to the directory after
			// a separator.
			name = name.substring(PREFIX2.length());
			String dir = DatabaseManagerFactory.instance().getVariables().getCloudOverrideDir();
			File f = new File(dir + File.separatorChar + name);
			if (f.exists()) {
				try {
					return f.toURI().toURL();
				}
				catch (MalformedURLException ex) {
					throw new RuntimeException(ex);
				}
			}
		}
		return null;
	}
}
