package cz.talretro.net.server.jetty;

import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.server.cloud.Cloud;
import cz.talretro.net.server.http.Detector;
import cz.talretro.net.server.tcp.JDBCServer;
import cz.talretro.net.server.tcp.SslHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.eclipse.jetty.io.AbstractConnection;
import org.eclipse.jetty.io.ChannelEndPoint;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.ManagedSelector;
import org.eclipse.jetty.server.AbstractConnectionFactory;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.BufferUtil;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The single server port: HTTP, HTTPS and the PostgreSQL tunnel of the desktop client. The first 8
 * bytes of each connection choose the protocol: a PostgreSQL SSL request gets 'S' and TLS, the
 * tunnel magic ("JDWSJDWS") the plain tunnel, "DEFLATED" the compressed tunnel, an HTTP method
 * plain HTTP, and anything else is taken for TLS (HTTPS). Behind TLS the decrypted stream is
 * sniffed again by ProtocolDetectorConnectionFactory.
 */
public class JettyConnector extends ServerConnector {

	private static final Logger LOG = LoggerFactory.getLogger(JettyConnector.class);

	/**
	 * Null configuration values keep Jetty's defaults. For acceptors, negative counts are ignored
	 * and 0 becomes the processor count.
	 */
	public JettyConnector(final Server server, final JDBCServer jdbc, final ServerConfiguration config) {
		super(server, null, null, null, acceptors(config.getJettyAcceptors()), selectors(config.getJettySelectors()),
				connectionFactories(jdbc));
		LOG.debug("JettyConnector(jdbc={}, config={})", jdbc, config);
		if (config.getJettySoTimeout() != null) {
			setIdleTimeout(config.getJettySoTimeout());
		}
		setAcceptedTcpNoDelay(true);
	}

	private static int acceptors(Integer configured) {
		if (configured == null || configured < 0) {
			return -1;
		}
		return configured == 0 ? Runtime.getRuntime().availableProcessors() : configured;
	}

	private static int selectors(Integer configured) {
		return configured == null || configured < 0 ? -1 : configured;
	}

	/**
	 * The first factory is the default protocol of new connections. The others are looked up by
	 * class or protocol name when a connection is handed over.
	 */
	private static ConnectionFactory[] connectionFactories(final JDBCServer jdbc) {
		final HttpConfiguration httpConfig = new HttpConfiguration();
		// marks requests that came over TLS as https and exposes their certificates; the server
		// certificate is self-signed, so the SNI host is not checked
		httpConfig.addCustomizer(new SecureRequestCustomizer(false));

		final SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
		sslContextFactory.setSslContext(SslHolder.sc);
		// client certificates authenticate instance administrators in the cloud
		sslContextFactory.setWantClientAuth(Cloud.isCloud());

		final String afterTls = ProtocolDetectorConnectionFactory.PROTOCOL;
		return new ConnectionFactory[] {
				new SniffingConnectionFactory(new SslConnectionFactory(sslContextFactory, afterTls),
						new EncryptedPostgresConnectionFactory(sslContextFactory, afterTls)),
				new HttpConnectionFactory(httpConfig),
				new ProtocolDetectorConnectionFactory(),
				new PlainPostgresConnectionFactory(jdbc),
				new DeflatedPostgresConnectionFactory(jdbc) };
	}

	/**
	 * Counts the received bytes and logs the traffic at trace level.
	 */
	@Override
	protected ChannelEndPoint newEndPoint(SocketChannel channel, ManagedSelector selector, SelectionKey key) throws IOException {
		LoggingSocketChannelEndPoint endPoint = new LoggingSocketChannelEndPoint(channel, selector, key, getScheduler());
		endPoint.setIdleTimeout(getIdleTimeout());
		return endPoint;
	}

	/**
	 * Reads exactly the 8 header bytes of a new connection and hands the connection to the
	 * protocol they show. Bytes after the header stay unread for the chosen connection.
	 */
	private static final class SniffingConnectionFactory extends AbstractConnectionFactory {

		static final String PROTOCOL = "SNIFFER";

		private final SslConnectionFactory tls;
		private final EncryptedPostgresConnectionFactory encryptedPostgres;

		SniffingConnectionFactory(SslConnectionFactory tls, EncryptedPostgresConnectionFactory encryptedPostgres) {
			super(PROTOCOL);
			this.tls = tls;
			this.encryptedPostgres = encryptedPostgres;
			addBean(tls);
			addBean(encryptedPostgres);
		}

		@Override
		public Connection newConnection(Connector connector, EndPoint endPoint) {
			return configure(new SniffingConnection(endPoint, connector), connector, endPoint);
		}

		private final class SniffingConnection extends AbstractConnection implements Connection.UpgradeFrom {

			private final Connector connector;
			private final ByteBuffer header = BufferUtil.allocate(Detector.MAGIC_HEADER_BYTES_COUNT);
			private ByteBuffer unconsumed;

			SniffingConnection(EndPoint endPoint, Connector connector) {
				super(endPoint, connector.getExecutor());
				this.connector = connector;
			}

			@Override
			public void onOpen() {
				super.onOpen();
				fillInterested();
			}

			@Override
			public void onFillable() {
				try {
					if (getEndPoint().fill(header) < 0) {
						getEndPoint().close();
						return;
					}
					if (header.remaining() < Detector.MAGIC_HEADER_BYTES_COUNT) {
						fillInterested();
						return;
					}
					byte[] bytes = new byte[Detector.MAGIC_HEADER_BYTES_COUNT];
					header.get(bytes);
					upgradeTo(select(bytes));
				} catch (IOException e) {
					LOG.debug("Protocol detection failed", e);
					getEndPoint().close();
				}
			}

			/**
			 * Also decides which header bytes the chosen connection gets: the tunnels take their
			 * header from the stream themselves, except the deflated one, and the SSL request is
			 * answered without being passed on.
			 */
			private ConnectionFactory select(byte[] bytes) {
				if (Detector.isEncryptedPostgreSQL(bytes)) {
					LOG.trace("Detected PostgreSQL SSL connection.");
					unconsumed = null;
					return encryptedPostgres;
				}
				if (Detector.Type.PLAIN_FLEXI_PG_TUNNEL.is(bytes)) {
					LOG.trace("Detected plain tunnel connection.");
					unconsumed = ByteBuffer.wrap(bytes);
					return connector.getConnectionFactory(PlainPostgresConnectionFactory.class);
				}
				if (Detector.isDeflate(bytes)) {
					LOG.trace("Detected deflated tunnel connection.");
					unconsumed = null;
					return connector.getConnectionFactory(DeflatedPostgresConnectionFactory.class);
				}
				if (Detector.isHTTP(bytes)) {
					LOG.trace("Detected HTTP unencrypted connection.");
					unconsumed = ByteBuffer.wrap(bytes);
					return connector.getConnectionFactory(HttpConnectionFactory.class);
				}
				LOG.trace("Supposed encrypted connection.");
				unconsumed = ByteBuffer.wrap(bytes);
				return tls;
			}

			private void upgradeTo(ConnectionFactory factory) {
				getEndPoint().upgrade(factory.newConnection(connector, getEndPoint()));
			}

			@Override
			public ByteBuffer onUpgradeFrom() {
				return unconsumed;
			}
		}
	}
}
