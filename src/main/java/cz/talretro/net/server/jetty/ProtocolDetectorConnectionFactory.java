package cz.talretro.net.server.jetty;

import cz.talretro.net.server.http.Detector;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;
import org.eclipse.jetty.io.AbstractConnection;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.AbstractConnectionFactory;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.util.BufferUtil;
import org.eclipse.jetty.util.Callback;

/**
 * This connector is used according to Connector.setDefaultProtocol() to select appropriate
 * protocol for incoming connection by reading protocol bytes and then decides if uses HTTPConnector or PlainPostgres tunnel
 * then it upgrades itself to proper class according to decision having by first bytes of data
 * <p>
 */
@Slf4j
public class ProtocolDetectorConnectionFactory
    extends AbstractConnectionFactory {
    public static final String PROTOCOL = "DETECTOR";

    public ProtocolDetectorConnectionFactory() {
        super(PROTOCOL);
    }

    @Override
    public Connection newConnection(Connector connector, EndPoint endPoint) {
        ProtocolDetectorConnection connection = new ProtocolDetectorConnection(endPoint, connector);
        configure(connection, connector, endPoint);
        return connection;
    }

    /** 
     *  Detects protocol of incomming bytes stream and
     *  uses correct connection based on it 
     */
    private static class ProtocolDetectorConnection
        extends AbstractConnection
            implements Connection.UpgradeFrom, Callback {
        private final Connector connector;
        ByteBuffer unconsumedBytes;
        /**
         * Capacity is exactly the 8 header bytes. The fill never reads past the header, and later
         * bytes stay in the endpoint for the next connection.
         */
        ByteBuffer inputData = BufferUtil.allocate(8);

        public ProtocolDetectorConnection(EndPoint endPoint, Connector connector) {
            super(endPoint, connector.getExecutor());
            this.connector = connector;
        }

        @Override
        public ByteBuffer onUpgradeFrom() {
            return unconsumedBytes;
        }

        @Override
        public void onOpen() {
            super.onOpen();
            fillInterested();
        }

        @Override
        public void onFillable() {
            try {
                // The buffer stays in flush mode, and fill appends to it. So remaining() is the
                // total collected across calls.
                int filled = getEndPoint().fill(inputData);
                // Fewer than 8 bytes means waiting for another fill, which adds to what is already
                // held.
                if (inputData.remaining() < 8) {
                    if (filled < 0) {
                        getEndPoint().close();
                    } else {
                        // need more data
                        fillInterested();
                    }
                } else if (inputData.remaining() == 8) {
                    // An unknown header makes detectConnection throw IllegalStateException.
                    Class<? extends AbstractConnectionFactory> newConnectionFactory = detectConnection();
                    upgradeTo(newConnectionFactory);

                } else {
                    getEndPoint().close();
                }
            } catch (IOException | RuntimeException e) {
                failed(e);
            }
        }

        /**
         * Detects which connection should be used
         *
         * @return correct connection factory to be used
         */
        public Class<? extends AbstractConnectionFactory> detectConnection() {
            byte[] bytes = new byte[8];
            inputData.get(bytes);
            // The header is kept so onUpgradeFrom returns it, and the new connection receives the
            // stream from its first byte.
            unconsumedBytes = ByteBuffer.wrap(bytes);


            /*
             * We may get different 8 bytes long heading for all supported communication protocols
             *
             * Choose only one connector that suit the best
             * based on the received 8 bytes
             */
            if (Detector.Type.PLAIN_FLEXI_PG_TUNNEL.is(bytes)) {
                /* Plain data flexi tunnel */
                return PlainPostgresConnectionFactory.class;
            }

            // The checks run in order and the first match wins.
            if (Detector.isHTTP(bytes)) {
                return HttpConnectionFactory.class;
            }

            if (Detector.isDeflate(bytes)) {
                unconsumedBytes = null; // read bytes are not passed to the deflated connection
                return DeflatedPostgresConnectionFactory.class;
            }

            log.warn("Unknown protocol with bytes: " + Arrays.toString(bytes));
            throw new IllegalStateException("Unknown protocol ");
        }

        /**
         * Upgrades the endpoint to a new connection created by the given connection factory
         *
         * @param connectionFactoryClazz
         * @param <T>
         */
        private <T extends ConnectionFactory> void upgradeTo(Class<T> connectionFactoryClazz) {
            // The chosen factory must be registered on the connector, which looks it up by class.
            T connectionFactory = connector.getConnectionFactory(connectionFactoryClazz);
            AbstractConnection newConnection = (AbstractConnection) connectionFactory.newConnection(connector, getEndPoint());

            // Jetty calls onUpgradeFrom here. It passes the returned bytes to onUpgradeTo when the
            // new connection implements UpgradeTo, then opens the new connection.
            getEndPoint().upgrade(newConnection);
        }

        @Override
        public void failed(Throwable x) {
            // Any failure closes the endpoint.
            log.error("Failed", x);
            getEndPoint().close();
        }

        @Override
        public void succeeded() {

        }
    }
}
