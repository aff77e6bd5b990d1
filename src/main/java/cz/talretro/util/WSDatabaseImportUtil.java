/*
 * Resolves classpath SQL resources and executes them on a JDBC connection. Each public overload
 * funnels into findScripts, which turns a path into sorted script names, then importScript, which
 * loads, rewrites and executes one script. The shared connection's commit is done per script only
 * when requested. Any read or SQL failure stops the run with a WSServerRTException, leaving
 * earlier scripts already executed.
 */
package cz.talretro.util;

import cz.talretro.service.WSServerRTException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs SQL scripts from the classpath. A path ending with '/' is a directory: its scripts (name
 * starting with the prefix and ending with the suffix, when given) run sorted by path. Any other
 * path is one script (the suffix is appended when the path itself does not exist). Before a script
 * runs, each key of the replacement map (a regular expression) is replaced by its value.
 */
public final class WSDatabaseImportUtil {

	private static final Logger LOG = LoggerFactory.getLogger(WSDatabaseImportUtil.class);

	private WSDatabaseImportUtil() {
	}

	/**
	 * Same as the map form with commit false.
	 */
	public static void searchAndImportSQLFiles(String path, String suffix, boolean recursive, Connection con,
			Map<String, String> replacements) {
		searchAndImportSQLFiles(path, suffix, recursive, con, replacements, false);
	}

	/**
	 * A single regex and replacement wrapped in a one-entry map.
	 */
	public static void searchAndImportSQLFiles(String path, String suffix, boolean recursive, Connection con,
			String regex, String replacement) {
		searchAndImportSQLFiles(path, suffix, recursive, con, Collections.singletonMap(regex, replacement), false);
	}

	/**
	 * Same as the general form with no name prefix.
	 */
	public static void searchAndImportSQLFiles(String path, String suffix, boolean recursive, Connection con,
			Map<String, String> replacements, boolean commit) {
		searchAndImportSQLFiles(path, (String) null, suffix, recursive, con, replacements, commit);
	}

	/**
	 * Scripts run in the order findScripts returns, one statement call per script.
	 */
	public static void searchAndImportSQLFiles(String path, String namePrefix, String suffix, boolean recursive,
			Connection con, Map<String, String> replacements, boolean commit) {
		for (String script : findScripts(path, namePrefix, suffix, recursive)) {
			importScript(script, con, replacements, commit);
		}
	}

	/**
	 * Runs the scripts of all the given directories (in their order).
	 */
	public static void searchAndImportSQLFiles(String path, String[] directories, String suffix, boolean recursive,
			Connection con, Map<String, String> replacements, boolean commit) {
		// Insertion-ordered set: directories run in the given order, and a script found under two
		// directories runs once, at its first position.
		final Set<String> scripts = new LinkedHashSet<String>();
		for (String dir : directories) {
			Collections.addAll(scripts, findScripts(dir, null, suffix, recursive));
		}
		LOG.debug("Importing scripts of {} from {}", path, directories);
		for (String script : scripts) {
			importScript(script, con, replacements, commit);
		}
	}

	private static String[] findScripts(String path, String namePrefix, String suffix, boolean recursive) {
		// ClassLoader resource names take no leading slash, so "/sql/" and "sql/" resolve alike.
		final String resource = path.startsWith("/") ? path.substring(1) : path;
		if (resource.endsWith("/")) {
			try {
				return WSFileUtil.getFilesPathsFromResources(resource, namePrefix, suffix, recursive);
			} catch (IOException e) {
				throw new WSServerRTException("importSQLError " + path, e);
			}
		}
		// The suffix is tried only when the bare name is missing: "sql/init" with ".sql" gives
		// "sql/init.sql" unless "sql/init" itself exists.
		if (suffix != null && WSDatabaseImportUtil.class.getClassLoader().getResource(resource) == null) {
			return new String[] { resource + suffix };
		}
		return new String[] { resource };
	}

	private static void importScript(String script, Connection con, Map<String, String> replacements, boolean commit) {
		LOG.info("Importing SQL script {}", script);
		String sql;
		// The stream is null when the resource is absent, so that case gets its own message.
		try (InputStream in = WSDatabaseImportUtil.class.getClassLoader().getResourceAsStream(script)) {
			if (in == null) {
				throw new WSServerRTException("importSQLError: script not found " + script);
			}
			sql = IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new WSServerRTException("importSQLError " + script, e);
		}
		if (replacements != null) {
			for (Map.Entry<String, String> e : replacements.entrySet()) {
				// Each key is compiled as a regular expression, and the value is quoted so '$' and
				// '\' stay literal; a null value becomes the text "null". Replacements apply in
				// map iteration order, each to the result of the previous one.
				sql = Pattern.compile(e.getKey()).matcher(sql).replaceAll(Matcher.quoteReplacement(String.valueOf(e.getValue())));
			}
		}
		try (Statement st = con.createStatement()) {
			st.execute(sql);
			// Commit only when asked and when the connection is not in auto-commit, where commit
			// would be superfluous.
			if (commit && !con.getAutoCommit()) {
				con.commit();
			}
		} catch (SQLException e) {
			// The SQL message is put into the exception text so the failing script and cause show
			// together.
			throw new WSServerRTException("importSQLError " + script + ": " + e.getMessage(), e);
		}
	}
}
