/*
 * Works with local files and classpath resources: temporary copies, regex search, copying with
 * commented-out lines, and reading resources as text. getFilesPathsFromResources lists resources
 * under a classpath directory across every jar and folder root. Its jar and folder branches both
 * feed addIfMatches, so the filtering rules and the sorted result are the same for both.
 */
package cz.talretro.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;

/**
 * File and classpath resource helpers.
 */
public final class WSFileUtil {

	private WSFileUtil() {
	}

	/**
	 * Stores the stream into a new temporary file (deleted on exit) and closes the stream.
	 */
	public static File createTempFile(String prefix, InputStream in) throws IOException {
		// The ".tmp" suffix is fixed; only the prefix comes from the caller.
		final File file = File.createTempFile(prefix, ".tmp");
		file.deleteOnExit();
		// The caller's stream is closed here even when copying fails.
		try (InputStream input = in) {
			// createTempFile has already made an empty file, so without REPLACE_EXISTING the copy
			// would fail because the target exists.
			Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/**
	 * Whether some line of the file contains a match of the regular expression.
	 */
	public static boolean isFileContainsRegex(String path, String regex) throws IOException {
		final Pattern pattern = Pattern.compile(regex);
		// The lines stream holds the file open and must be closed; anyMatch stops reading at the
		// first matching line.
		try (Stream<String> lines = Files.lines(Paths.get(path), StandardCharsets.UTF_8)) {
			return lines.anyMatch(line -> pattern.matcher(line).find());
		}
	}

	/**
	 * Copies the text file and prefixes with commentPrefix every line that contains one of the
	 * given fragments.
	 */
	public static void copyFileAndCommentLines(String sourcePath, String targetPath, String commentPrefix,
			Collection<String> fragments) throws IOException {
		// The target is created or truncated; the source is read line by line, so large files are
		// not loaded whole.
		try (BufferedReader reader = Files.newBufferedReader(Paths.get(sourcePath), StandardCharsets.UTF_8);
				BufferedWriter writer = Files.newBufferedWriter(Paths.get(targetPath), StandardCharsets.UTF_8)) {
			String line;
			while ((line = reader.readLine()) != null) {
				// With no fragments nothing is prefixed and the file is copied as is.
				if (containsAny(line, fragments)) {
					writer.write(commentPrefix);
				}
				writer.write(line);
				// newLine writes the platform separator, so line endings may differ from the
				// source.
				writer.newLine();
			}
		}
	}

	private static boolean containsAny(String line, Collection<String> fragments) {
		for (String fragment : fragments) {
			if (line.contains(fragment)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The classpath resource as UTF-8 text; the path is absolute ("/resources/...").
	 */
	public static String readResourceContent(String path) throws IOException {
		// Class.getResourceAsStream treats a leading '/' as absolute; without it the name would be
		// resolved against this class's package.
		try (InputStream in = WSFileUtil.class.getResourceAsStream(path)) {
			if (in == null) {
				throw new IOException("Resource not found: " + path);
			}
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Paths ("resources/sql/var/a.var") of the resources directly in the classpath directory whose
	 * names start with namePrefix and end with suffix (either may be null), sorted.
	 */
	public static String[] getFilesPathsFromResources(String directory, String namePrefix, String suffix) throws IOException {
		return getFilesPathsFromResources(directory, namePrefix, suffix, false);
	}

	/**
	 * As {@link #getFilesPathsFromResources(String, String, String)}, with subdirectories when
	 * recursive.
	 */
	static String[] getFilesPathsFromResources(String directory, String namePrefix, String suffix, boolean recursive) throws IOException {
		// A missing trailing slash is added so prefix matching cannot take "sql2/x" for a file
		// under "sql".
		final String dir = directory.endsWith("/") ? directory : directory + "/";
		// TreeSet sorts the paths and drops duplicates when several classpath roots contain the
		// same directory.
		final Set<String> result = new TreeSet<String>();
		// Each jar or folder on the classpath that contains the directory yields its own URL;
		// other protocols add nothing.
		final Enumeration<URL> urls = WSFileUtil.class.getClassLoader().getResources(dir);
		while (urls.hasMoreElements()) {
			final URL url = urls.nextElement();
			if ("jar".equals(url.getProtocol())) {
				final URLConnection connection = url.openConnection();
				// Without caches the JarFile is not shared, so closing it in the try block affects
				// no one else.
				connection.setUseCaches(false);
				try (JarFile jar = ((JarURLConnection) connection).getJarFile()) {
					final Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements()) {
						final JarEntry entry = entries.nextElement();
						// Every entry of the whole jar is visited; addIfMatches keeps only those
						// under dir.
						addIfMatches(result, dir, entry.getName(), entry.isDirectory(), namePrefix, suffix, recursive);
					}
				}
			} else if ("file".equals(url.getProtocol())) {
				final Path base;
				try {
					base = Paths.get(url.toURI());
				} catch (URISyntaxException e) {
					throw new IOException(e);
				}
				// walk descends into subdirectories, list returns only direct children.
				try (Stream<Path> files = recursive ? Files.walk(base) : Files.list(base)) {
					// The path is rebuilt from dir and the relative path with '/' separators, so
					// folder results take the same form as jar entry names.
					files.filter(Files::isRegularFile).forEach(file -> addIfMatches(result, dir,
							dir + base.relativize(file).toString().replace(File.separatorChar, '/'), false, namePrefix, suffix, recursive));
				}
			}
		}
		return result.toArray(new String[0]);
	}

	private static void addIfMatches(Set<String> result, String dir, String path, boolean isDirectory, String namePrefix,
			String suffix, boolean recursive) {
		// Skips directories, entries outside dir, and the entry for dir itself.
		if (isDirectory || !path.startsWith(dir) || path.length() == dir.length()) {
			return;
		}
		final String relative = path.substring(dir.length());
		// dir "resources/sql/" and path "resources/sql/var/a.var" give relative "var/a.var"; it is
		// dropped unless recursive, and then the name checked is "a.var".
		if (!recursive && relative.indexOf('/') >= 0) {
			return;
		}
		final String name = relative.substring(relative.lastIndexOf('/') + 1);
		if ((namePrefix == null || name.startsWith(namePrefix)) && (suffix == null || name.endsWith(suffix))) {
			result.add(path);
		}
	}
}
