/*
 * Builds Apache HttpClient 4 instances. The no-argument factory takes proxy and other settings
 * from system properties. The other factory builds a fresh pooled connection manager whose https
 * sockets check host names with the caller's verifier. Both share requestConfig for their
 * timeouts.
 */
package cz.talretro.util;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;

/**
 * HTTP clients of the server (Apache HttpClient 4).
 */
public final class HttpUtils {

	/**
	 * Milliseconds, as RequestConfig expects, so 10 s to connect or to lease a pooled connection.
	 */
	private static final int DEFAULT_CONNECT_TIMEOUT = 10000;

	/**
	 * Milliseconds: a read that stays silent for 60 s fails.
	 */
	private static final int DEFAULT_SOCKET_TIMEOUT = 60000;

	private HttpUtils() {
	}

	/**
	 * A client with the system's proxy settings and default timeouts.
	 */
	public static CloseableHttpClient createClient() {
		// useSystemProperties makes the builder read JVM settings such as the http.proxyHost
		// properties.
		return HttpClients.custom()
				.useSystemProperties()
				.setDefaultRequestConfig(requestConfig(DEFAULT_CONNECT_TIMEOUT, DEFAULT_SOCKET_TIMEOUT))
				.build();
	}

	/**
	 * A pooled client with the pool limits of the given manager, whose TLS connections check the
	 * host name with the given verifier.
	 */
	public static CloseableHttpClient createClient(PoolingHttpClientConnectionManager connManager, int connectTimeout,
			int socketTimeout, HostnameVerifier hostnameVerifier) {
		// The passed manager is only read for its two pool limits; the client gets this new
		// manager with its own socket factory registry, so the caller's registry is not used.
		final PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory> create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory())
						.register("https", new SSLConnectionSocketFactory(SSLContexts.createDefault(), hostnameVerifier))
						.build());
		// Copying both limits keeps the pool size the caller configured on the manager it passed.
		manager.setMaxTotal(connManager.getMaxTotal());
		manager.setDefaultMaxPerRoute(connManager.getDefaultMaxPerRoute());
		return HttpClients.custom()
				.setConnectionManager(manager)
				.setDefaultRequestConfig(requestConfig(connectTimeout, socketTimeout))
				.build();
	}

	/**
	 * connectTimeout serves both for opening a socket and for waiting for a free pooled
	 * connection.
	 */
	private static RequestConfig requestConfig(int connectTimeout, int socketTimeout) {
		return RequestConfig.custom()
				.setConnectTimeout(connectTimeout)
				.setConnectionRequestTimeout(connectTimeout)
				.setSocketTimeout(socketTimeout)
				.build();
	}
}
