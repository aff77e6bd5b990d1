/*
 * Checks one cluster node's health without blocking the caller. checkHostState sends a GET for the
 * quick status XML, and when the request completes, evaluate turns the outcome into a HostState:
 * UNREACHABLE on an error, a non-200 answer or an unreadable body, VERSION_MISMATCH when the
 * reported version differs, otherwise OK. Every outcome, including a failure to start the request,
 * goes through done, which logs changes against the previous result and passes the new state to
 * the callback. The JAXB context for Status is shared by all instances and created on first use.
 */
package cz.talretro.net.brotherdiscovery;

import cz.talretro.api.HostAndPort;
import cz.talretro.net.server.services.data.Status;

import java.io.ByteArrayInputStream;
import java.util.function.Consumer;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks a cluster node for its status ({@code /status-check.xml?quick=true}) without blocking and
 * hands the resulting {@link HostState} to a callback.
 */
public class HostStateAsyncCheck {
	private static final Logger LOG = LoggerFactory.getLogger(HostStateAsyncCheck.class);

	private static final int REQUEST_TIMEOUT_MS = 10000;

	private static volatile JAXBContext statusContext;

	private final AsyncHttpClient client;
	private final HostAndPort hostAndPort;
	private final HostState previous;
	private final Consumer<HostState> callback;

	public HostStateAsyncCheck(AsyncHttpClient client, HostAndPort hostAndPort, HostState previous, Consumer<HostState> callback) {
		this.client = client;
		this.hostAndPort = hostAndPort;
		this.previous = previous;
		this.callback = callback;
	}

	/**
	 * Starts the check. The node is OK when it answers with a status of the given version.
	 */
	public void checkHostState(String myVersion) {
		String url = "http://" + hostAndPort + "/status-check.xml?quick=true";
		try {
			client.prepareGet(url)
					.addHeader("Accept", "application/xml")
					.addHeader("X-Is-Secure", "on")
					.setRequestTimeout(REQUEST_TIMEOUT_MS)
					.execute()
					.toCompletableFuture()
					.whenComplete((response, error) -> done(evaluate(myVersion, response, error)));
		} catch (RuntimeException e) {
			// Errors raised while building or starting the request arrive here synchronously; they
			// become UNREACHABLE like an asynchronous failure.
			done(failed(e.toString()));
		}
	}

	private HostState evaluate(String myVersion, Response response, Throwable error) {
		if (error != null) {
			return failed(error.toString());
		}
		if (response.getStatusCode() != 200) {
			return failed("HTTP " + response.getStatusCode());
		}
		try {
			Status status = (Status) getStatusContext().createUnmarshaller()
					.unmarshal(new ByteArrayInputStream(response.getResponseBodyAsBytes()));
			// A null version skips this check; the comparison ignores case, so "1.2-RC" and
			// "1.2-rc" match.
			if (myVersion != null && !myVersion.equalsIgnoreCase(status.version)) {
				return new HostState(HostState.State.VERSION_MISMATCH, status, "version " + status.version);
			}
			return new HostState(HostState.State.OK, status, null);
		} catch (JAXBException | RuntimeException e) {
			return failed("invalid status: " + e);
		}
	}

	/**
	 * A failed check keeps the status that the node reported before.
	 */
	private HostState failed(String message) {
		return new HostState(HostState.State.UNREACHABLE, previous != null ? previous.es : null, message);
	}

	private void done(HostState state) {
		// Logs on the first check or when the state changes, so a node that stays in one state is
		// logged only once.
		if (previous == null || previous.getState() != state.getState()) {
			LOG.info("Node {} is {}", hostAndPort, state);
		}
		// A failing callback is logged here rather than thrown.
		try {
			callback.accept(state);
		} catch (RuntimeException e) {
			LOG.warn("Handling state of node " + hostAndPort + " failed", e);
		}
	}

	private static JAXBContext getStatusContext() throws JAXBException {
		if (statusContext == null) {
			statusContext = JAXBContext.newInstance(Status.class);
		}
		return statusContext;
	}
}
