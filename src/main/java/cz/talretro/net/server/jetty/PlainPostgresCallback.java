/*
 * Relays an unencrypted Postgres client connection to a JDBC backend socket. Until a backend
 * socket exists, each pass over the input hands the bytes to the JDBCServer for authentication.
 * Once authentication succeeds, the socket is kept and a copier task on the connection executor
 * sends the client a Postgres AuthenticationOk, then pumps backend bytes back to the endpoint.
 * From then on, later client input is written straight to the socket. Whether the socket is set
 * selects the mode, and whether it is closed decides if the connection counts as closed.
 */
package cz.talretro.net.server.jetty;

import cz.talretro.net.server.monitor.ServerRunnable;
import cz.talretro.net.server.monitor.ServerThreadPoolMonitor;
import cz.talretro.net.server.tcp.JDBCServer;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import lombok.extern.slf4j.Slf4j;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.util.BufferUtil;
import org.eclipse.jetty.util.IteratingCallback;

/**
 * Plain postgre authentication callback
 */
@Slf4j
public class PlainPostgresCallback
        extends AbstractConnectionCallback {
    /**
     * Chunk size for each read from the backend socket: 1024 * 8 = 8192 bytes.
     */
    private static final int JDBC_BUFFER_SIZE = 1024 * 8;

    /**
     * A single copier per callback, handed to the executor once, when authentication succeeds.
     */
    public JdbcSocketToEndPointCopier copier = new JdbcSocketToEndPointCopier();
    final PlainPostgresConnection connection;

    final JDBCServer jdbcServer;
    /**
     * Stays null until authenticate succeeds; being non-null switches processData from
     * authentication to forwarding.
     */
    Socket jdbcSocket;
    private String dbUserName;
    private String dbConnectionString;

    public enum AuthResult {
        ERROR,
        AUTHENTICATED,
        NEED_MORE_DATA
    }

    public PlainPostgresCallback(PlainPostgresConnection connection, JDBCServer jdbcServer, EndPoint endpoint) {
        super(endpoint, connection);
        this.jdbcServer = jdbcServer;
        this.connection = connection;
    }

    @Override
    protected IteratingCallback.Action processData() throws Throwable {
        if (jdbcSocket == null) { // authentication

            return processAuthentication();

        } else { // forwarding input data to the JDBC socket

            copyInputDataIntoJdbcOutputStream();

            return null;
        }
    }

    private IteratingCallback.Action processAuthentication()
            throws Throwable {
        // Bytes left here after NEED_MORE_DATA are offered again on the next pass, because
        // authenticate reads only a duplicate of the buffer.
        AuthResult authResult = authenticate(getInputBuffer());

        log.debug("authResult: {}", authResult);
        switch (authResult) {
            case AUTHENTICATED:
                Objects.requireNonNull(jdbcSocket); // set by a successful authentication
                // The copier runs on the executor, so this returns at once, and the
                // AuthenticationOk is sent from that thread.
                writeJdbcSocketInputToEndPoint();
                clearBuffer();

                // From here on, jdbcSocket is set, so later processData calls take the forwarding
                // branch.
                initInputBuffers();
                break;
            case ERROR:
                log.error("Cannot authenticate");
                return IteratingCallback.Action.SUCCEEDED; // Connection termination

            case NEED_MORE_DATA:
                break;
        }

        return null; // Nothing more to do, continue with IteratingCallback.iterate()
    }


    @Override
    protected boolean isConnectionClosed() {
        // Before authentication there is no socket, so a connection still authenticating is never
        // reported as closed.
        return jdbcSocket != null && jdbcSocket.isClosed();
    }

    private AuthResult authenticate(ByteBuffer byteBuffer)
            throws Throwable {
        JDBCServer.HandleResult result;
        try {
            // The duplicate shares the bytes but has its own position and limit, so the input
            // buffer's position is left unchanged; MoreDataNeededException marks an incomplete
            // message.
            result = jdbcServer.handle(byteBuffer.duplicate(), endpoint.getRemoteAddress());
        } catch (JDBCServer.MoreDataNeededException e) {
            return AuthResult.NEED_MORE_DATA;
        }

        // On failure jdbcSocket stays null, so nothing has to be closed for the backend.
        if (!result.isSuccess()) {
            return AuthResult.ERROR;
        }

        jdbcSocket = result.getJdbcSocket();
        this.dbUserName = result.getDbUser();

        this.dbConnectionString = result.getDbConnectionString();
        return AuthResult.AUTHENTICATED;
    }

    private void copyInputDataIntoJdbcOutputStream()
            throws IOException {
        // All remaining input is drained into the array even when the socket is closed; in that
        // case the bytes are dropped and the buffer still ends empty.
        byte[] array = new byte[getInputBuffer().remaining()];
        getInputBuffer().get(array);
        if (!isConnectionClosed()) {
            // This is a blocking write on the iterating thread, flushed so the backend gets each
            // chunk at once.
            jdbcSocket.getOutputStream().write(array);
            jdbcSocket.getOutputStream().flush();
        }

        assert getInputBuffer().remaining() == 0;
    }

    /**
     * Starts copying data from the JDBC socket to the endpoint on the connection executor
     */
    private void writeJdbcSocketInputToEndPoint() {
        // Running the copier on the executor keeps the blocking backend reads off the thread that
        // handles client input.
        connection.getExecutor().execute(copier);
    }

    @Override
    public void close() {
        log.debug("PlainPostgreCallback.close() with socket {}", jdbcSocket);

        // Closing the socket first makes a copier blocked in read fail with SocketException, which
        // the copier treats as a normal stop.
        closeJdbcSocket();
        super.close();
    }

    private void closeJdbcSocket() {
        log.debug("PlainPostgreCallback.closeJdbcSocket() with socket {}", jdbcSocket);
        // The socket is null before authentication; an IOException is only logged, so
        // super.close() still runs.
        if (jdbcSocket != null) {
            try {
                jdbcSocket.close();
            } catch (IOException e) {
                log.error("Error closing JDBC socket", e);
            }
        }
    }

    /**
     * Sends AuthenticationOk, then relays backend bytes to the client until end of stream, socket
     * close, or an error.
     */
    public class JdbcSocketToEndPointCopier
            implements ServerRunnable {
        @Override
        public void run() {
            log.debug("JdbcSocketToEndPointCopier started");

            try {
                // AuthenticationOk has to reach the client before any backend bytes are relayed.
                sendJdbcAuthOk();
            } catch (ExecutionException e) {
                log.error("Sending JDBC auth OK failed");
                // If the OK cannot be sent, the failure is reported and no backend data is read.
                failed(e);
                return;
            }

            try {
                processDataFromJdbcSocket();
            } catch (SocketException e) {
                // Do nothing - connection has been closed by either peer
            } catch (IOException ex) {
                log.warn("Reading JDBC input stream error:", ex);
                failed(ex);
                return;
            } catch (Throwable x) {
                log.error("Reading JDBC input stream failed", x);
                failed(x);
                return;
            }

            // The closed state is sampled before closeJdbcSocket, which would otherwise make it
            // read as closed; iterate runs again only when the backend ended the stream while the
            // socket was still open.
            boolean wasClosed = isConnectionClosed();
            closeJdbcSocket();

            if (!wasClosed) {
                iterate();
            }

            log.info("JdbcSocketToEndPointCopier stopped");
        }

        private void processDataFromJdbcSocket()
                throws IOException, ExecutionException {
            byte[] buffer = new byte[JDBC_BUFFER_SIZE];

            int size;
            while (true) {
                // Checked on each turn, so a socket closed by close() ends the loop without
                // another read.
                if (jdbcSocket.isClosed()) {
                    log.info("JDBC connection is closed.");
                    return;
                }
                // Blocks until backend bytes arrive; returns -1 at end of stream.
                size = jdbcSocket.getInputStream().read(buffer);
                log.debug("Copier read {} bytes", size);

                if (size <= 0) {
                    break;
                }
                // write data received from JDBC server to client
                writeOutputData(ByteBuffer.wrap(buffer, 0, size));
                log.debug("Copier continues looping after reading {} bytes", size);
            }
            if (size == -1) {
                log.info("End of stream");
            } else {
                log.error("Copier read 0 bytes. This should not happen");
            }
        }

        private void sendJdbcAuthOk()
                throws ExecutionException {
            log.debug("sendJdbcAuthOk()");
            // Postgres AuthenticationOk message
            ByteBuffer authOkbb = ByteBuffer.allocate(9)
                    .put((byte) 'R') // R for authOk
                    .putInt(8) // length
                    .putInt(0); // AuthOK response

            // flipToFlush with position 0 makes the 9 written bytes readable: position 0, limit 9
            // (1 type byte, length 8, code 0).
            BufferUtil.flipToFlush(authOkbb, 0);

            writeOutputData(authOkbb); // 'R'

            log.debug("Sent JDBC auth OK");
        }

        @Override
        public String getRemoteAddress() {
            // Strips a leading slash from the address text, e.g. "/host:port" becomes "host:port".
            return connection.getEndPoint().getRemoteAddress().toString().replaceFirst("^/", "");
        }

        @Override
        public ServerThreadPoolMonitor.ThreadType getThreadType() {
            return ServerThreadPoolMonitor.ThreadType.JDBC;
        }

        @Override
        public String getRequest() {
            // dbConnectionString is null until authentication succeeds.
            return "RELAY " + dbConnectionString;
        }

        @Override
        public String getUser() {
            return dbUserName;
        }
    }
}
