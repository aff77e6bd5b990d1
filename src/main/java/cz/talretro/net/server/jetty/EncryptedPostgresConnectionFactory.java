/*
 * Accepts PostgreSQL clients that request TLS. A connection is claimed when its first bytes match
 * Detector.Type.ENCRYPTED_PG. The resulting SSL connection answers the request with a single 'S'
 * byte, then runs the handshake as server, and the decrypted stream goes to the factory named by
 * next.
 */
package cz.talretro.net.server.jetty;

import cz.talretro.net.server.cloud.Cloud;
import cz.talretro.net.server.http.Detector;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptedPostgresConnectionFactory extends SslConnectionFactory implements ConnectionDetecting {
    private static final Logger LOG = LoggerFactory.getLogger(EncryptedPostgresConnectionFactory.class);

    public EncryptedPostgresConnectionFactory(SslContextFactory sslContextFactory, String next) {
        super(sslContextFactory, next);
    }

    /**
     * The superclass's own detect would otherwise take precedence over the interface default, so
     * the byte-pattern detection is called explicitly.
     */
    @Override
    public ConnectionFactory.Detecting.Detection detect(ByteBuffer buffer) {
        return ConnectionDetecting.super.detect(buffer);
    }

    @Override
    public Detector.Type getType() {
        return Detector.Type.ENCRYPTED_PG;
    }

    @Override
    protected SslConnection newSslConnection(Connector connector, EndPoint endPoint, SSLEngine engine) {
        // Server side of the handshake. A client certificate is requested, though not required,
        // only when Cloud.isCloud() is true, and every protocol the engine supports is enabled.
        engine.setUseClientMode(false);
        engine.setWantClientAuth(Cloud.isCloud());
        engine.setEnabledProtocols(engine.getSupportedProtocols());
        return new EncryptedPostgresConnection(connector, endPoint, engine);
    }

    private class EncryptedPostgresConnection extends SslConnection {

        public EncryptedPostgresConnection(Connector connector, EndPoint endPoint, SSLEngine engine) {
            super(connector.getByteBufferPool(), connector.getExecutor(), endPoint, engine,
                    EncryptedPostgresConnectionFactory.this.isDirectBuffersForEncryption(),
                    EncryptedPostgresConnectionFactory.this.isDirectBuffersForDecryption());
        }

        @Override
        public void onOpen() {
            // The 'S' is written before super.onOpen() starts TLS processing, so the client
            // receives it before the handshake.
            sendSslCanBeHandledResponse();
            super.onOpen();
        }

        // Answers the client's SSL request with 'S' before the handshake starts.
        private void sendSslCanBeHandledResponse() {
            final EndPoint endPoint = getEndPoint();
            // Written straight to the raw endpoint, unencrypted. The write is asynchronous and its
            // outcome is only logged.
            endPoint.write(LoggingCallback.log(EncryptedPostgresConnectionFactory.LOG, "Sending 'S' response"),
                    ByteBuffer.wrap(new byte[]{'S'}));
        }
    }
}
