/*
 * Jetty blocking socket connector that accepts each connection itself and sniffs its first 8 bytes
 * to choose between PostgreSQL, FlexiBee GUI, gzip and HTTP, with or without TLS. The socket is
 * wrapped in layers: buffering (for mark/reset), byte counting, then TLS and block decompression
 * as detected. After TLS, handleContent sniffs again and hands FlexiBee and PostgreSQL traffic to
 * JDBCServer and everything else to Jetty's ConnectorEndPoint. customize later inspects the
 * wrapped socket to mark HTTP requests over TLS as https and attach the SSL attributes.
 */
package cz.talretro.net.server.http;

import cz.talretro.api.ServerConfiguration;
import cz.talretro.client.CertificateFingerprintHelper;
import cz.talretro.net.server.cloud.Cloud;
import cz.talretro.net.server.http.socket.BufferingFlexibeeSocket;
import cz.talretro.net.server.http.socket.CountingFlexibeeSocket;
import cz.talretro.net.server.http.socket.GzipFlexibeeSocket;
import cz.talretro.net.server.http.socket.SocketWrapper;
import cz.talretro.net.server.http.socket.SslSocketWrapper;
import cz.talretro.net.server.tcp.JDBCServer;
import cz.talretro.net.server.tcp.SslHolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.security.cert.X509Certificate;
import java.util.Optional;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.bio.SocketEndPoint;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.bio.SocketConnector;
import org.eclipse.jetty.server.ssl.ServletSSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JettyConnector extends SocketConnector {

	private static final Logger LOG = LoggerFactory.getLogger(JettyConnector.class);
	/**
	 * Creation time in milliseconds, read only by close to log how long the connector lived.
	 */
	private final long start;

	private final JDBCServer jdbc;

	/**
	 * Each setting is optional: a null config value keeps Jetty's default. Negative acceptor
	 * counts are dropped, so 0 on an 8-processor machine gives 8 acceptors, while -1 leaves the
	 * default.
	 */
	@SuppressWarnings("boxing")
	public JettyConnector(final JDBCServer jdbc, final ServerConfiguration config) {
		LOG.debug("JettyConnector(jdbc={}, config={})", jdbc, config);
		this.start = System.currentTimeMillis();
		this.jdbc = jdbc;
		Optional.ofNullable(config.getJettySoTimeout())
			.ifPresent((timeout) -> {
				this.setMaxIdleTime(timeout);
			});

		Optional.ofNullable(config.getJettyLowResourceSoTimeout())
			.ifPresent((lowResourcesTimeout) -> this.setLowResourcesMaxIdleTime(lowResourcesTimeout));

		// 0 acceptors means one per available processor
		Optional.ofNullable(config.getJettyAcceptors())
			.filter((n) -> n >= 0)
			.map((n) -> n == 0 ? Runtime.getRuntime().availableProcessors() : n)
			.ifPresent((acceptorCount) -> this.setAcceptors(acceptorCount));
	}

	/**
	 * The acceptor thread only accepts and dispatches, so the sniffing and the TLS handshake in
	 * handleWithException run on a pool thread and never delay the next accept.
	 */
	@Override
	public void accept(final int acceptorID) throws IOException {
		LOG.debug("accept(acceptorID={})", acceptorID);

		// "raw" accceptor
		final java.net.Socket socket = this._serverSocket.accept();

		// dispatch to the original Jetty jobserver
		final DispatchedSocketAction action = new DispatchedSocketAction(socket, this::handleWithException);
		this.dispatchAction(action);
	}

	/**
	 * Called from handleWithException on each accepted socket. The linger time is held in
	 * milliseconds and passed in seconds, so 5000 becomes 5; a negative value turns lingering off.
	 * Any failure is only logged and the connection proceeds.
	 */
	@Override
	protected void configure(final java.net.Socket socket) {
		LOG.debug("configure(socket={})", socket);

		try {
			socket.setTcpNoDelay(true);
			if (this._maxIdleTime >= 0) {
				socket.setSoTimeout(this._maxIdleTime);
			}
			if (this._soLingerTime >= 0) {
				socket.setSoLinger(true, this._soLingerTime / 1000);
			} else {
				socket.setSoLinger(false, 0);
			}
		} catch (final Exception e) {
			LOG.warn("Could not configure the socket!", e);
		}
	}

	/**
	 * A missing client certificate is an error only when the socket needs client auth; handleSsl
	 * merely asks for one in cloud mode, so there the request proceeds without the certificate
	 * attribute. The key size is deduced from the cipher suite name.
	 */
	@Override
	public void customize(final EndPoint endpoint, final Request request) throws IOException
	{
		LOG.debug("customize(endpoint={}, request={})", endpoint, request);

		super.customize(endpoint, request);
		final SocketEndPoint socketEndpoint = (SocketEndPoint) endpoint;
		if (socketEndpoint.getTransport() instanceof SocketWrapper) {
			final SocketWrapper flexibeeSocket = (SocketWrapper) socketEndpoint.getTransport();
			if (flexibeeSocket.getOrigSocket() instanceof SSLSocket) {
				LOG.debug("Updating the request to use HTTPS ...");
				request.setScheme("https");
				final SSLSocket sslSocket = (SSLSocket) flexibeeSocket.getOrigSocket();
				final SSLSession sslSession = sslSocket.getSession();
				String cipherSuite = sslSession.getCipherSuite();
				Integer keySize = ServletSSL.deduceKeyLength(cipherSuite);
				X509Certificate[] certs = CertificateFingerprintHelper.getCertChain(sslSession);
				if (certs != null) {
					request.setAttribute("javax.servlet.request.X509Certificate", certs);
				} else {
					if (sslSocket.getNeedClientAuth()) {
						throw new IllegalStateException("no client auth");
					}
				}
				request.setAttribute("javax.servlet.request.cipher_suite", cipherSuite);
				request.setAttribute("javax.servlet.request.key_size", keySize);
			}
		}
	}
	@Override
	public void close() throws IOException {
		LOG.info("close(); Closing {} after {} ms from instantiation.", this, System.currentTimeMillis() - this.start);
		super.close();
	}

	/**
	 * Runs on a pool thread through DispatchedSocketAction; any IOException is rethrown unchecked.
	 */
	@SuppressWarnings("boxing")
	private void handleWithException(final java.net.Socket orig) {
		LOG.trace("handleWithException(orig={})", orig);

		try {
			// this safely configures the socket
			this.configure(orig);
			orig.setKeepAlive(true);
			// BufferedInputStream supports mark/reset, which the sniffing below needs to put the
			// peeked bytes back.
			SocketWrapper socket = new BufferingFlexibeeSocket(orig);

			// determine the SSL use
			final InputStream in = socket.getInputStream();
			in.mark(8);
			byte[] b = new byte[8];
			in.read(b);
			final boolean startSsl;
			if (Detector.isEncryptedPostgreSQL(b)) {
				LOG.trace("Detected PostgreSQL SSL connection.");
				// Answers the PostgreSQL SSL request with 'S' to accept TLS; the request bytes are
				// deliberately not reset, so the next bytes read belong to the handshake.
				socket.getOutputStream().write('S');
				socket.getOutputStream().flush();
				startSsl = true;
			} else if (Detector.isPlainPostgreSQL(b) && Cloud.isCloud()) {
				LOG.trace("Detected plain PostgreSQL cloud connection.");
				startSsl = false;
				in.reset();
			} else if (Detector.isFlexiBee(b) || Detector.isOldFlexiBee(b)) {
				LOG.trace("Detected FlexiBee GUI connection.");
				startSsl = false;
				in.reset();
			} else if (Detector.isGZIP(b) || Detector.isOldGZIP(b)) {
				LOG.trace("Detected GZIP connection.");
				startSsl = false;
				in.reset();
			} else if (Detector.isHTTP(b)) {
				LOG.trace("Detected HTTP unencrypted connection.");
				startSsl = false;
				in.reset();
			} else {
				LOG.trace("Supposed HTTP encrypted connection.");
				startSsl = true;
				in.reset();
			}

			// Counting sits below TLS and decompression, so the totals are wire bytes as they pass
			// through the buffered stream.
			SocketWrapper countingSocket = new CountingFlexibeeSocket(socket);
			SocketWrapper flexibeeSocket = startSsl ? this.handleSsl(countingSocket) : countingSocket;
			this.handleContent(flexibeeSocket);

		} catch (IOException e) {
			throw new IllegalStateException("Could not handle the incoming data.", e);
		}
	}

	/**
	 * The TLS socket is layered over the existing wrapper with autoClose true and acts as the
	 * server. The handshake runs eagerly so failures surface here, and the result is buffered
	 * again so handleContent can mark/reset.
	 */
	private SocketWrapper handleSsl(final SocketWrapper socket) throws IOException, SocketException {
		LOG.trace("handleSsl(socket={})", socket);

		// initialize the SSL
		final SSLSocketFactory ssf = SslHolder.getSSF();
		final SSLSocket sslSocket = (SSLSocket) ssf.createSocket(socket, socket.getInetAddress().getHostAddress(),
				socket.getPort(), true);
		sslSocket.setUseClientMode(false);
		if (Cloud.isCloud()) {
			sslSocket.setWantClientAuth(true);
		}
		sslSocket.startHandshake();
		sslSocket.setKeepAlive(true);
		return new BufferingFlexibeeSocket(new SslSocketWrapper(sslSocket));
	}

	/**
	 * Sniffs the next 8 bytes again. On deflate the peeked bytes are not reset, so they are
	 * consumed as a header and detection repeats on the decompressed stream.
	 */
	private void handleContent(SocketWrapper socket) throws IOException {

		LOG.trace("handleContent(socket={})", socket);
		InputStream in = socket.getInputStream();
		byte[] b = new byte[8];
		in.mark(8);
		in.read(b);
		if (Detector.isDeflate(b)) {
			LOG.trace("Dispatching GZIP connection.");

			SocketWrapper decompressingSocket = new BufferingFlexibeeSocket(new GzipFlexibeeSocket(socket));
			this.handleContent(decompressingSocket);
			return;
		}
		in.reset();
		if (Detector.isFlexiBee(b) || Detector.isOldFlexiBee(b)) {
			LOG.trace("Dispatching FlexiBee GUI connection.");

			this.jdbc.handle(socket);
		} else if (Detector.isPlainPostgreSQL(b)) {
			LOG.trace("Dispatching PostgreSQL connection.");

			this.jdbc.handle(socket, false);
		} else {
			LOG.trace("Dispatching HTTP ConnectorEndPoint.");
			final ConnectorEndPoint dispatcher = new ConnectorEndPoint(socket);
			dispatcher.dispatch();
		}
	}

	/**
	 * If the thread pool refuses the action, the socket is closed so the client is not left
	 * waiting on an unhandled connection.
	 */
	private void dispatchAction(DispatchedSocketAction action) throws IOException {
		LOG.trace("dispatchAction(action={})", action);

		if (!this.getThreadPool().dispatch(action)) {
            LOG.warn("Action {} could not be dispatched.", action);
			action.getSocket().close();
		}
	}

}
