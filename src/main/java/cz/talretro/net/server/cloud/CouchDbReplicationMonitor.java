/*
 * Fetches CouchDB's _active_tasks list over HTTPS from the host and port in CloudConfig, using a
 * pooled HTTP client built once in the constructor. getStatus sends one GET, reads a single JSON
 * value to see whether the body parses, and logs JSON and I/O failures instead of throwing them.
 * Each request either has its body stream closed or is aborted, so its pooled connection is
 * released.
 */
package cz.talretro.net.server.cloud;

import cz.talretro.api.CloudConfig;
import cz.talretro.net.server.monitor.data.ReplicationInfo;
import cz.talretro.util.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.json.JSONException;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CouchDbReplicationMonitor {

	private static final Logger LOG = LoggerFactory.getLogger(CouchDbReplicationMonitor.class);

	private final HttpClient client;
	private final URI replicationStatusUri;

	public CouchDbReplicationMonitor(CloudConfig config) {
		final PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
		// Caps this monitor at three connections, all of them to the one CouchDB route.
		connManager.setDefaultMaxPerRoute(3);
		connManager.setMaxTotal(3);

		try {
			client = HttpUtils.createClient(
					connManager,
					10000,
					30000,
					SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		} catch (Exception e) {
			// Any failure while building the client is rethrown unchecked, so a monitor cannot
			// exist without a client.
			throw new IllegalStateException(e);
		}

		replicationStatusUri = URI.create(String.format("https://%s:%d/_active_tasks",
				config.getCouchdbHost(),
				config.getCouchdbPort()));
	}

	public Collection<ReplicationInfo> getStatus() {
		final HttpGet request = new HttpGet(replicationStatusUri);

		// Stays false when there is no entity or when an exception hits before the stream is
		// closed; the finally block then aborts the request.
		boolean responseConsumed = false;
		final Collection<ReplicationInfo> infos = new ArrayList<>();

		try {
			final HttpResponse response = client.execute(request);
			final HttpEntity entity = response.getEntity();

			if (entity != null) {
				final InputStream is = entity.getContent();

				try {
					final JSONTokener tk = new JSONTokener(is);
					/*
					 * TODO, dodelat zpracovani reponse. Zatim parsujeme JSON,
					 * kvuli tomu, abychom poznali, jestli to neco vraci.
					 */
					tk.nextValue();
				} finally {
					is.close();
					responseConsumed = true;
				}
			}
		} catch (JSONException e) {
			LOG.error(String.format(
					"Requested replication status is not valid JSON: %s", e), e);
		} catch (IOException e) {
			LOG.error(String.format(
					"Request for CouchDB replication status failed: %s", e), e);
		} finally {
			if (!responseConsumed) {
				request.abort();
			}
		}

		return infos;
	}
}
