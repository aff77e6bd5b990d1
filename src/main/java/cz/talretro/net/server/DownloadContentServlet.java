/*
 * Serves library files under /download/<server version>/ to clients. A request whose
 * client_version has a lower major version than the server's gets status 426 before any file
 * lookup. A file is searched first among the WAR's /WEB-INF/lib resources, then in the
 * installation's library directory, and a path that would leave that directory gets 404.
 */
package cz.talretro.net.server;

import cz.talretro.system.InstallerInfo;
import cz.talretro.util.DirectoryDetection;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadContentServlet extends AbstractStaticContent {
	private static final Logger LOG = LoggerFactory.getLogger(DownloadContentServlet.class);
	
	public static final String DOWNLOAD = "/download";
	public static final String CLIENT_VERSION_PARAM = "client_version";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
		String target = req.getRequestURI();
		
		InstallerInfo.Version serverVersion = InstallerInfo.getInternalInstallerVersion();

		// Drops one leading slash, so "//download/x.jar" becomes "/download/x.jar".
		if (target != null && target.startsWith("//")) {
			target = target.substring(1);
		}
		
		String queryString = req.getQueryString();
		queryString = queryString == null ? "" : queryString; 
		
		// Takes the first query parameter whose text starts with client_version and parses what
		// follows "=". A missing or unparseable value gives Version.DEFAULT.
		InstallerInfo.Version clientVersion = Stream.of(StringUtils.split(queryString, "&"))
    		.filter(s -> s.startsWith(CLIENT_VERSION_PARAM))
    		.findFirst()
    		.map(s -> StringUtils.substringAfter(s, "="))
    		.flatMap(InstallerInfo.Version::parse)
    		.orElse(InstallerInfo.Version.DEFAULT);
		
		if (serverVersion.isMajorGreaterThan(clientVersion)) {
			LOG.warn("Request from old client: {} (server: {})", target, serverVersion);
			response.setContentType("text/plain");
			response.setStatus(426, "You need to upgrade your client to version " + TalreTroServer.getVersion() + " or higher.");
			response.flushBuffer();
			return;
		}
		
		// Set before the path checks, so the 404 responses below carry the one-year cache header
		// too.
		response.addHeader("Cache-Control", "max-age=31536000, public");
		
		// With server version 5.2 the prefix is "/download/5.2/", and "/download/5.2/lib/a.jar"
		// leaves target "lib/a.jar"; any other version prefix gets 404.
		String dir = DOWNLOAD + "/" + TalreTroServer.getVersion() + "/";
		if (target != null && target.startsWith(dir)) {
			target = target.substring(dir.length());
			if (!isRelativeInside(target)) {
				LOG.warn(String.format("Request resource \"%s\" outside of library directory", target));
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			// z WAR archivu
			URL url = getServletContext().getResource("/WEB-INF/lib/" + target);
			if (url != null) {
				send(url, response);
			} else {
				// z adresare na disku
				File f = new File(DirectoryDetection.getInstallLibDir(), target);
				if (f.exists()) {
					url = f.toURI().toURL();
					send(url, response);
				} else {
					LOG.info(String.format("Request resource \"%s\" not found at: %s", target, f));
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
				}
			}
		} else {
			LOG.warn(String.format("Request for wrong version: %s (expected: %s)", target, TalreTroServer.getVersion()));
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	/**
	 * Normalizing first resolves "..". "sub/../a.jar" becomes "a.jar" and passes, "a/../../a.jar"
	 * becomes "../a.jar" and fails, and an absolute or unparseable path also fails.
	 */
	private static boolean isRelativeInside(String target) {
		try {
			Path p = Paths.get(target).normalize();
			return p.getRoot() == null && !p.isAbsolute() && !p.startsWith("..");
		} catch (InvalidPathException e) {
			return false;
		}
	}

}
