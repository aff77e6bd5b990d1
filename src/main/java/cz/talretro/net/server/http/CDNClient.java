/*
 * Builds one pooled Apache HTTP client at construction and returns that same instance from every
 * getHttpClient call until the container invokes close. FlexiConnectionKeepAliveStrategy limits
 * how long idle pooled connections are reused.
 */
package cz.talretro.net.server.http;

import java.io.IOException;

import javax.annotation.PreDestroy;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CDNClient {
	private static final Logger LOG = LoggerFactory.getLogger(CDNClient.class);

	private static final int MAX_CONNECTIONS = 20;

	/**
	 * Both timeouts are in milliseconds: 60 s to connect and 60 s without data on a socket read.
	 * Keep-alive caps reuse at 600000 ms, which is ten minutes.
	 */
	private static final int CONN_TIMEOUT = 60000;
	private static final int SO_TIMEOUT = 60000;
	private static final int CONN_KEEP_ALIVE = 600000;

	private final CloseableHttpClient httpClient;

	public CDNClient() {
		PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
		// The per-route and total limits are equal, so requests to a single host can take all 20
		// pooled connections.
		connManager.setDefaultMaxPerRoute(MAX_CONNECTIONS);
		connManager.setMaxTotal(MAX_CONNECTIONS);

		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(CONN_TIMEOUT)
				.setSocketTimeout(SO_TIMEOUT)
				.build();

		ConnectionKeepAliveStrategy keepAliveStrategy = new FlexiConnectionKeepAliveStrategy(CONN_KEEP_ALIVE);

		httpClient = HttpClients.custom()
				.setConnectionManager(connManager)
				.setDefaultRequestConfig(requestConfig)
				.setKeepAliveStrategy(keepAliveStrategy)
				.build();
	}

	public CloseableHttpClient getHttpClient() {
		return httpClient;
	}

	@PreDestroy
	public void close() {
		try {
			httpClient.close();
		} catch (IOException e) {
			LOG.error("Error while closing HTTP client: " + e.getMessage(), e);
		}
	}
}
