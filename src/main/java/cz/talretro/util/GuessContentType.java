/*
 * Maps a file's extension, ignoring case, to a Content-Type header value. It uses a fixed table
 * for web assets and falls back to the JDK's guess from the name, or to a generic binary type.
 */
package cz.talretro.util;

import java.io.File;
import java.net.URLConnection;

import org.apache.commons.io.FilenameUtils;

/**
 * Content type of a served file by its name.
 */
public final class GuessContentType {

	private GuessContentType() {
	}

	public static String forFile(File file) {
		final String name = file.getName();
		// A name without a dot gives an empty extension, so it goes straight to the default
		// branch; lowercasing lets "APP.JS" match "js".
		final String ext = FilenameUtils.getExtension(name).toLowerCase();
		switch (ext) {
			case "js":
				return "text/javascript";
			case "css":
				return "text/css";
			case "json":
				return "application/json";
			case "svg":
				return "image/svg+xml";
			case "woff":
				return "font/woff";
			case "woff2":
				return "font/woff2";
			default:
				// The JDK's name table returns null for unknown extensions, which becomes
				// application/octet-stream.
				final String type = URLConnection.guessContentTypeFromName(name);
				return type != null ? type : "application/octet-stream";
		}
	}
}
