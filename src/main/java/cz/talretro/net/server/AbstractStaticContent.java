/*
 * Servlet base that streams the content behind a URL into the response, and answers HEAD with the
 * GET handler.
 */
package cz.talretro.net.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class AbstractStaticContent extends HttpServlet {

	@Override
	protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

	/**
	 * Content-Length is set from the connection before the body is copied; an unknown length is
	 * sent as "-1". The input stream is closed even when the copy fails, and the response stream
	 * is left open.
	 */
	protected void send(URL url, HttpServletResponse response) throws IOException {
		URLConnection conn = url.openConnection();
		response.addHeader("Content-Length", "" + conn.getContentLength());
		InputStream in = conn.getInputStream();
		try {
			IOUtils.copy(in, response.getOutputStream());
		} finally {
			in.close();
		}
	}

}
