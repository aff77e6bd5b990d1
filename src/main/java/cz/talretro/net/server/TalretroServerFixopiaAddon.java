/*
 * Adds diagnostic entries to a FixopiaArgs collection: the current HTTP request's URL, method and
 * headers; the program version, install directory and install type; JVM memory figures; and the
 * SQL and SQL state of any JDBCException in the recorded cause chain. The request and cause are
 * read from per-thread slots, so they reflect whatever was stored on the calling thread. An empty
 * request slot gives "null" request fields, and an empty cause slot adds no SQL entries.
 */
package cz.talretro.net.server;

import cz.softeu.fixopia.FixopiaAddon;
import cz.softeu.fixopia.FixopiaArg;
import cz.softeu.fixopia.FixopiaArgs;
import cz.softeu.svninfo.SVNInfo;
import cz.softeu.svninfo.VersionInfo;
import cz.talretro.util.DirectoryDetection;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.hibernate.JDBCException;

public class TalretroServerFixopiaAddon implements FixopiaAddon {

	/**
	 * These are package-visible per-thread slots, and a stored value stays on its thread until it
	 * is replaced or removed.
	 */
	static ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();
	static ThreadLocal<Throwable> cause = new ThreadLocal<Throwable>();
	
	@Override
	public FixopiaArgs getMap(FixopiaArgs fixopiaArgs) {

		HttpServletRequest req = request.get();
		fixopiaArgs.add(new FixopiaArg("reqUrl", "HTTP request URL", formatRequestUrl(req), true));
		fixopiaArgs.add(new FixopiaArg("reqMethod", "HTTP request method", formatRequestMethod(req), true));
		fixopiaArgs.add(new FixopiaArg("reqHeaders", "HTTP request headers", formatRequestHeaders(req), true));

		VersionInfo vi = SVNInfo.fetchVersion("talretro");
		fixopiaArgs.add(new FixopiaArg("programSVNVersion", "Verze programu ze svn", vi != null ? vi.getVersion() : "-", true));
		fixopiaArgs.add(new FixopiaArg("libDir", "Instalační adresář (lib)", DirectoryDetection.getInstallLibDir(), true));
		fixopiaArgs.add(new FixopiaArg("installType", "Typ instalace", DirectoryDetection.getInstallType(), true));
		// The string is free, total and max heap in whole megabytes, each with its own unit, e.g.
		// "100 Mb/256 Mb/1024 Mb"; integer division truncates, so 1,572,864 bytes shows as 1 Mb.
		String mem = bytesToMb(Runtime.getRuntime().freeMemory())+"/"+bytesToMb(Runtime.getRuntime().totalMemory())+"/"+bytesToMb(Runtime.getRuntime().maxMemory());
		fixopiaArgs.add(new FixopiaArg("dbServerMemory", "Pamet (akt/halda/celk)", mem, true));
		
		addJDBCExceptionAddons(fixopiaArgs);
		
		return fixopiaArgs;
	}

	private String bytesToMb(long bytes) {
		return (bytes / (1024*1024))+" Mb";
	}

	private void addJDBCExceptionAddons(FixopiaArgs fixop) {
		JDBCException jdbcExc = getJDBCException();
		if (jdbcExc != null){
			fixop.add(new FixopiaArg("sql", "SQL", jdbcExc.getSQL(), true));
			fixop.add(new FixopiaArg("sqlState", "SQL State", jdbcExc.getSQLState(), true));
		}
	}

	private JDBCException getJDBCException() {

		// Follows getCause links from the stored throwable and returns the outermost JDBCException
		// found, or null when the chain has none.
		for (Throwable jdbcCause = cause.get(); jdbcCause != null; jdbcCause = jdbcCause.getCause()) {
			if (jdbcCause instanceof JDBCException) {
				return (JDBCException) jdbcCause;
			}
		}

		return null;
	}

	private String formatRequestUrl(HttpServletRequest req) {
		if (req == null) {
			return "null";
		}

		StringBuilder url = new StringBuilder();

		String scheme = req.getScheme();
		int port = req.getServerPort();
		String urlPath = req.getRequestURI();
		String query = req.getQueryString();

		url.append(scheme);
		url.append("://");
		url.append(req.getServerName());
		if (("http".equals(scheme) && port != 80) || ("https".equals(scheme) && port != 443)) {
			url.append(':');
			url.append(req.getServerPort());
		}
		url.append(urlPath);
		if (query != null) {
			url.append("?").append(query);
		}

		return url.toString();
	}

	private Object formatRequestMethod(HttpServletRequest req) {
		return (req != null ? req.getMethod() : "null");
	}

	private String formatRequestHeaders(HttpServletRequest req) {
		if (req == null) {
			return "null";
		}

		StringBuilder headers = new StringBuilder();
		Enumeration headerNames = req.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String headerName = (String) headerNames.nextElement();

			// Authorization headers are left out so that credentials do not reach the report.
			if ("Authorization".equalsIgnoreCase(headerName)) {
				continue;
			}

			headers.append(headerName).append(": ");

			Enumeration headerValues = req.getHeaders(headerName);
			// Several values of one header are appended back to back with no separator, and each
			// header ends with a newline.
			while (headerValues.hasMoreElements()) {
				headers.append(headerValues.nextElement());
			}

			headers.append("\n");
		}
		return headers.toString();
	}

}
