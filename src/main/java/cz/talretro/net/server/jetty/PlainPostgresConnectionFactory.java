/*
 * Builds a PlainPostgresConnection for each endpoint under the protocol name DECRYPTED_PG, and
 * every connection shares the single JDBCServer given to the constructor. It also reports which
 * Detector type it serves, so protocol detection can route matching connections here.
 */
package cz.talretro.net.server.jetty;

import cz.talretro.net.server.http.Detector;
import cz.talretro.net.server.tcp.JDBCServer;

import lombok.extern.slf4j.Slf4j;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.AbstractConnectionFactory;
import org.eclipse.jetty.server.Connector;

/**
 * Creates connections for the not encrypted Postgres tunnel
 */
@Slf4j
public class PlainPostgresConnectionFactory
        extends AbstractConnectionFactory
        implements ConnectionDetecting {

    private final JDBCServer jdbcServer;
    /**
     * This is the protocol name under which the connector registers and looks up this factory.
     */
    public static final String PROTOCOL = "DECRYPTED_PG";

    public PlainPostgresConnectionFactory(JDBCServer jdbcServer) {
        super(PROTOCOL);
        this.jdbcServer = jdbcServer;
    }

    @Override
    public Connection newConnection(Connector connector, EndPoint endPoint) {
        PlainPostgresConnection connection = new PlainPostgresConnection(endPoint, connector, jdbcServer);
        // Applies the factory's standard connection settings and the connector's listeners before
        // the connection is handed back.
        configure(connection, connector, endPoint);
        return connection;
    }

    /**
     * This detects new TCP conenction
     * @return Detector.Type.PLAIN_FLEXI_PG_TUNNEL type
     */
    @Override
    public Detector.Type getType() {
        // The same type whose is(bytes) check on the first 8 bytes sends a connection to this
        // factory during detection.
        return Detector.Type.PLAIN_FLEXI_PG_TUNNEL;
    }
}
