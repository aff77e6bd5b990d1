/*
 * Connection factory for compressed PostgreSQL traffic. It claims connections whose first bytes
 * match Detector.Type.DEFLATED and builds connections that differ from the plain PostgreSQL ones
 * only in using DeflatedPostgresCallback, so every byte in and out passes through deflate framing.
 */
package cz.talretro.net.server.jetty;

import cz.talretro.net.server.http.Detector;
import cz.talretro.net.server.tcp.JDBCServer;

import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.AbstractConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeflatedPostgresConnectionFactory extends AbstractConnectionFactory implements ConnectionDetecting {

    private static final Logger LOG = LoggerFactory.getLogger(DeflatedPostgresConnectionFactory.class);

    /**
     * Shared by every connection this factory creates; each passes it on to its callback.
     */
    private final JDBCServer jdbcServer;
    public static final String PROTOCOL = "DEFLATED_PG";

    public DeflatedPostgresConnectionFactory(JDBCServer jdbcServer) {
        super(PROTOCOL);
        this.jdbcServer = jdbcServer;
    }

    @Override
    public Connection newConnection(Connector connector, EndPoint endPoint)
    {
        DeflatedPostgresConnection newConnection = new DeflatedPostgresConnection(endPoint, connector);
        // Applies the factory's common settings, including the input buffer size the callback
        // later allocates with.
        configure(newConnection, connector, endPoint);
        return newConnection;
    }

    @Override
    public Detector.Type getType() {
        return Detector.Type.DEFLATED;
    }

    /**
     * Inner class so it can hand the factory's jdbcServer to the superclass.
     */
    private class DeflatedPostgresConnection extends PlainPostgresConnection {
        public DeflatedPostgresConnection(EndPoint endPoint, Connector connector) {
            super(endPoint, connector, jdbcServer);
        }

        /**
         * Returns the deflating callback in place of the plain one.
         */
        protected PlainPostgresCallback getCallback(EndPoint endPoint, JDBCServer jdbcServer) {
            return new DeflatedPostgresCallback(this, jdbcServer, endPoint);
        }
    }
}
