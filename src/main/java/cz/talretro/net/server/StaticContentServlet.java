/*
 * Serves versioned static files under /flexibee-static/ with far-future caching headers. The
 * version segment after the prefix is dropped. The rest of the path is then resolved either from
 * the classpath under /static-html/ or, when TALRETRO_FAST_RELOAD names a directory, from its
 * static-html resource folder, where a minify-src variant is preferred for .js and .css. Any URI
 * outside the prefix is answered with 400.
 */
package cz.talretro.net.server;

import cz.talretro.util.WSStringUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StaticContentServlet extends AbstractStaticContent {

	/**
	 * Used for serving static content!
	 */
	@Override
	protected void doGet(HttpServletRequest req,
			HttpServletResponse response) throws ServletException, IOException {
		//protoze verzovany, jsou tam cesty nastaveny tak, ze muzeme complet kesovat napr. -> /flexibee-static/3005/person.js
		String target = req.getRequestURI();
		if (target.startsWith("/flexibee-static/")) {
			if ((target.endsWith(".js") || target.endsWith(".css")) && !target.contains("/extjs-ux/") && System.getenv("TALRETRO_FAST_RELOAD") == null) {
				response.addHeader("Content-Encoding", "gzip");
			}
			//protoze verzovany, je tohle bezpecne a pomuze to performance mnohem vic
            response.addHeader("Expires", "Thu, 15 Apr 2100 20:00:00 GMT");
			response.addHeader("Cache-Control", "max-age=29030400, public");
            // The slash search starts after the prefix, so /flexibee-static/3005/a/b.js becomes
            // /flexibee-static/a/b.js, while /flexibee-static/person.js has no further slash and
            // is left unchanged.
            int nextSlashIndex = target.indexOf("/", "/flexibee-static/".length());
            if ( nextSlashIndex > 0 ) {
                target = "/flexibee-static/" + target.substring(nextSlashIndex+1);
            }
            // A blank remainder, as for a bare /flexibee-static/, is answered with 400.
            String file = WSStringUtils.trimToNull(target.substring("/flexibee-static/".length()));
			if (file == null) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			if (System.getenv("TALRETRO_FAST_RELOAD") != null) {
				File staticDir = new File(System.getenv("TALRETRO_FAST_RELOAD"), "/src/main/resources/static-html/");
				File f = new File(staticDir, file);
				// The canonical-path test rejects files that resolve outside the static directory,
				// for example through .. segments; those and missing files get 404.
				if (isInsideDir(staticDir, f) && f.exists()) {
					if (file.endsWith(".css") || file.endsWith(".js")) {
						// For a/b.js this tries a/minify-src/b.js; a name with no slash, such as
						// b.js, is not rewritten, so the same file is checked again and kept.
						File minifySrc = new File(staticDir, file.replaceFirst("/([^/]+)$", "/minify-src/$1"));
						if (isInsideDir(staticDir, minifySrc) && minifySrc.exists()) {
							f = minifySrc;
						}
					}
					URL url = f.toURI().toURL();
					nastavContentType(response, file);
					send(url, response);
				} else {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
				}
			} else {
				URL url = getClass().getResource("/static-html/" + file);
				if (url == null) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
				} else {
                    nastavContentType(response, file);
                    send(url, response);
				}
			}
		} else {
			//neverzovany
			response.addHeader("Cache-Control", "no-cache; private");
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * The separator is appended before the prefix test, so a sibling such as static-html2 does not
	 * match static-html, and the directory itself does not count as inside.
	 */
	private static boolean isInsideDir(File dir, File f) throws IOException {
		String dirPath = dir.getCanonicalPath() + File.separator;
		return f.getCanonicalPath().startsWith(dirPath);
	}

	/**
	 * Only .css and .js get a Content-Type header here; other files get none from this method.
	 */
	private void nastavContentType(HttpServletResponse response, String file) {
		if (file.endsWith(".css")) {
			response.addHeader("Content-Type", "text/css");
		} else if (file.endsWith(".js")) {
			response.addHeader("Content-Type", "application/javascript");
		}
	}

}
