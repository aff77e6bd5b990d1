package cz.talretro.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Downloads the resource at a URL (GET); closing it releases the connection.
 */
public final class DataTransmitter implements Closeable {

	private final String url;

	private CloseableHttpClient client;

	private CloseableHttpResponse response;

	public DataTransmitter(String url) {
		this.url = url;
	}

	/**
	 * The body of a successful (2xx) answer, null when the answer has no body.
	 *
	 * @throws IOException on a connection failure or an unsuccessful status
	 */
	public InputStream getResponse() throws IOException, KeyManagementException, NoSuchAlgorithmException {
		client = HttpUtils.createClient();
		response = client.execute(new HttpGet(url));
		final int status = response.getStatusLine().getStatusCode();
		if (status < 200 || status >= 300) {
			throw new IOException("HTTP " + status + " from " + url);
		}
		final HttpEntity entity = response.getEntity();
		return entity != null ? entity.getContent() : null;
	}

	@Override
	public void close() throws IOException {
		try {
			if (response != null) {
				response.close();
			}
		} finally {
			if (client != null) {
				client.close();
			}
		}
	}
}
