/*
 * Sends action requests to a remote AI server as JSON POSTs and returns the upstream status and
 * body. execute builds a JSON envelope (action, a context object, payload), turns it into a POST
 * to the configured base URL plus api/flexi/execute with a bearer token in X-Auth, and sends it.
 * Transport failures, redirects and 401 become AI-server exceptions; every other status comes back
 * in an AiExecuteResult for the caller to interpret. Instances never change after construction and
 * by default share one static HttpClient, and isConfigured lets callers detect a missing URL or
 * token before calling execute.
 */
package cz.talretro.net.server.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import cz.talretro.net.server.http.error.AiServerNotConfiguredException;
import cz.talretro.net.server.http.error.AiServerTimeoutException;
import cz.talretro.net.server.http.error.AiServerUnavailableException;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klient pro komunikaci s centrálním AI serverem.
 * Konfigurace: URL serveru a interní servisní token.
 */
public class AiServerHelper {

	private static final Logger LOG = LoggerFactory.getLogger(AiServerHelper.class);

	/**
	 * Časový limit navázání spojení.
	 */
	static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);

	/**
	 * Celkový časový limit čekání na odpověď AI serveru.
	 */
	static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(120);

	/**
	 * Appended to the configured base as a path segment; e.g. base path "/ai" gives
	 * "/ai/api/flexi/execute".
	 */
	private static final String EXECUTE_PATH = "api/flexi/execute";
	private static final String AUTH_HEADER = "X-Auth";

	// jeden sdílený klient - interně poolí spojení a je thread-safe
	private static final HttpClient SHARED_CLIENT = HttpClient.newBuilder()
			.connectTimeout(CONNECT_TIMEOUT)
			.build();

	/**
	 * ObjectMapper is thread-safe once configured, so every call of buildExecuteBody shares this
	 * single instance.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final String aiServerUrl;
	private final String serviceToken;
	private final HttpClient client;

	public AiServerHelper(final String aiServerUrl, final String serviceToken) {
		this(aiServerUrl, serviceToken, SHARED_CLIENT);
	}

	/**
	 * Accepts a different HttpClient; the public constructor always passes the shared one.
	 */
	AiServerHelper(final String aiServerUrl, final String serviceToken, final HttpClient client) {
		this.aiServerUrl = aiServerUrl;
		this.serviceToken = serviceToken;
		this.client = client;
	}

	/**
	 * Je nakonfigurovaná URL i servisní token?
	 */
	public boolean isConfigured() {
		// Only null counts as missing; a malformed URL still passes here and fails later in
		// buildRequest.
		return aiServerUrl != null && serviceToken != null;
	}

	/**
	 * Předá požadavek akci na AI serveru.
	 *
	 * @param action název akce
	 * @param licenseId ID licence volající instance
	 * @param userId ID uživatele, ve kterého jménu je požadavek prováděn
	 * @param isAdmin je uživatel administrátorem?
	 * @param language jazyk požadavku
	 * @param payload tělo požadavku
	 * @return výsledek - status a tělo přijaté odpovědi
	 */
	public AiExecuteResult execute(final String action,
			final String licenseId,
			final String userId,
			final boolean isAdmin,
			final String language,
			final JsonNode payload) {
		// Build and send are chained, so their exceptions reach the caller before any result
		// exists; only a completed exchange whose status is neither 3xx nor 401 becomes an
		// AiExecuteResult.
		final var response = send(
				buildRequest(buildExecuteBody(action, licenseId, userId, isAdmin, language, payload)));
		final var result = AiExecuteResult.of(response.statusCode(), response.body());

		// A non-2xx status is only logged, not thrown; e.g. a 500 comes back with isSuccess false
		// and the upstream body intact.
		if (!result.isSuccess()) {
			LOG.warn("AI server /execute (action {}) vrátil status {}", action, result.getUpstreamStatus());
		}
		return result;
	}

	private HttpRequest buildRequest(final String body) {
		try {
			// UriBuilder.fromPath rejects a null URL with IllegalArgumentException, as HttpRequest
			// does with a URI or header it cannot use; the catch turns all of these into
			// AiServerNotConfiguredException.
			return HttpRequest.newBuilder()
					.uri(UriBuilder.fromPath(aiServerUrl)
							.path(EXECUTE_PATH)
							.build())
					.timeout(REQUEST_TIMEOUT)
					.header("Content-Type", MediaType.APPLICATION_JSON)
					.header(AUTH_HEADER, "Bearer " + serviceToken)
					.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
					.build();
		} catch (final IllegalArgumentException e) {
			// neplatná konfigurace serveru
			LOG.error("Neplatná konfigurace AI serveru (aiServer.url nebo aiServer.serviceToken)");
			throw new AiServerNotConfiguredException();
		}
	}

	private HttpResponse<String> send(final HttpRequest request) {
		final HttpResponse<String> response;
		try {
			// HttpConnectTimeoutException extends HttpTimeoutException, which extends IOException,
			// so the most specific catch must come first; e.g. a server that accepts the
			// connection but needs over 120 s yields AiServerTimeoutException, while a failed
			// connect yields AiServerUnavailableException.
			response = client.send(request, HttpResponse.BodyHandlers.ofString());
		} catch (final HttpConnectTimeoutException e) {
			LOG.warn("K AI serveru se nepodařilo navázat spojení", e);
			throw new AiServerUnavailableException();
		} catch (final HttpTimeoutException e) {
			LOG.warn("AI server neodpověděl v časovém limitu", e);
			throw new AiServerTimeoutException();
		} catch (final IOException e) {
			LOG.warn("AI server nelze kontaktovat", e);
			throw new AiServerUnavailableException();
		} catch (final InterruptedException e) {
			// Restores the interrupt flag before converting to an unchecked exception, so code
			// higher up can still see that the thread was interrupted.
			Thread.currentThread().interrupt();
			LOG.warn("Čekání na odpověď AI serveru bylo přerušeno", e);
			throw new AiServerUnavailableException();
		}

		// The client sets no redirect policy, and HttpClient's default never follows redirects, so
		// a 3xx such as 302 reaches this check and is reported as unavailable; 401 is too, while
		// 403 and other codes pass through.
		final int status = response.statusCode();

		// redirect a 401 (odmítnutý servisní token) se hlásí jako nedostupný server
		if (status >= 300 && status < 400) {
			LOG.warn("AI server vrátil redirect {}", status);
			throw new AiServerUnavailableException();
		}
		if (status == 401) {
			LOG.warn("AI server odmítl servisní token (401)");
			throw new AiServerUnavailableException();
		}

		return response;
	}

	private static String buildExecuteBody(final String action,
			final String licenseId,
			final String userId,
			final boolean isAdmin,
			final String language,
			final JsonNode payload) {
		// Jackson stores a null String as JSON null, so a missing licenseId, userId or language
		// still appears as a key with a null value.
		final ObjectNode context = MAPPER.createObjectNode()
				.put("licenseId", licenseId)
				.put("userId", userId)
				.put("isAdmin", isAdmin)
				.put("language", language);

		final ObjectNode body = MAPPER.createObjectNode();
		body.put("action", action);
		body.set("context", context);
		// A missing or JSON-null payload is sent as an empty object, so the body never carries a
		// null payload.
		body.set("payload", (payload == null || payload.isNull()) ? MAPPER.createObjectNode() : payload);
		return body.toString();
	}

	/**
	 * Holds the raw upstream status and body; only isSuccess interprets them.
	 */
	public static final class AiExecuteResult {

		private final int upstreamStatus;
		private final String upstreamBody;

		private AiExecuteResult(final int upstreamStatus, final String upstreamBody) {
			this.upstreamStatus = upstreamStatus;
			this.upstreamBody = upstreamBody;
		}

		static AiExecuteResult of(final int upstreamStatus, final String upstreamBody) {
			return new AiExecuteResult(upstreamStatus, upstreamBody);
		}

		public boolean isSuccess() {
			// E.g. 204 counts as success, 199 and 300 do not; a 3xx never gets here, because send
			// throws first.
			return upstreamStatus >= 200 && upstreamStatus < 300;
		}

		public int getUpstreamStatus() {
			return upstreamStatus;
		}

		public String getUpstreamBody() {
			return upstreamBody;
		}
	}
}
