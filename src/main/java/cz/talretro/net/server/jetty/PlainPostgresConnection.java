/*
 * Jetty connection for an unencrypted Postgres tunnel that hands all processing to one
 * PlainPostgresCallback, created in the constructor. Opening registers fill interest, and each
 * fillable event drives callback.iterate(). Bytes passed on by an upgrade go to callback.upgrade.
 * Closing closes the callback before the base connection.
 */
package cz.talretro.net.server.jetty;

import cz.talretro.net.server.tcp.JDBCServer;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;
import org.eclipse.jetty.io.AbstractConnection;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.Connector;

/**
 * Handles a not encrypted connection to Postgres server from client
 * Authenticate and then pass data to JDBC backend server
 */
@Slf4j
public class PlainPostgresConnection
    extends AbstractConnection
    implements Connection.UpgradeTo {

        /**
         * Exactly one callback per connection, created through the overridable getCallback.
         */
        private final PlainPostgresCallback callback;

        public PlainPostgresConnection(EndPoint endPoint, Connector connector, JDBCServer jdbcServer) {
            super(endPoint, connector.getExecutor());

            // Set Idle timeout (time for which can be connection OK, even if inactive)
            final int IDLE_TIMEOUT_HOURS = 8;
            // 8 hours * 60 * 60 = 28800 seconds, which is 28,800,000 ms of allowed inactivity.
            endPoint.setIdleTimeout(TimeUnit.SECONDS.toMillis(IDLE_TIMEOUT_HOURS * 60 * 60));

            // This is called from the constructor, so an overriding getCallback runs before the
            // subclass's own fields are initialized.
            this.callback = getCallback(endPoint, jdbcServer);
        }

        protected PlainPostgresCallback getCallback(EndPoint endPoint, JDBCServer jdbcServer) {
            return new PlainPostgresCallback(this, jdbcServer, endPoint);
        }

        @Override
        public void onOpen() {
            log.debug( "onOpen()");
            // Without fill interest, onFillable would never fire and the first bytes would not be
            // processed.
            fillInterested();
        }

        @Override
        public void onClose() {
            log.debug("onClose()");
            // Closing the callback first shuts the backend socket before the base connection's
            // cleanup.
            callback.close();
            super.onClose();
        }

        public void onFillable() {
            log.debug("onFillable()");
            callback.iterate();
        }

        @Override
        public Executor getExecutor() {
            // This is the executor the callback uses to run its socket-to-endpoint copier.
            return super.getExecutor();
        }

        @Override
        public void onUpgradeTo(ByteBuffer buffer) {
            log.debug("onUpgradeTo()");
            callback.upgrade(buffer);
        }
    }
