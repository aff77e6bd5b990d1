package cz.talretro.net.rmi;

import java.io.IOException;
import java.util.concurrent.Future;

import org.asynchttpclient.AsyncHandler;
import org.asynchttpclient.Response;

/**
 * HTTP transport of the mini-RMI client: posts a serialised request to a URL and returns the
 * response body.
 */
public interface Connector {

	byte[] getPostConnection(String url, byte[] content) throws IOException;

	Future<Response> getPostConnectionAsync(String url, byte[] content, AsyncHandler<Response> handler) throws IOException;

	void closeIdleConnections();
}
