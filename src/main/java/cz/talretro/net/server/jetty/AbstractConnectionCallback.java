/*
 * Drives a raw Jetty connection's read loop as an IteratingCallback. process() repeatedly fills a
 * lazily allocated input buffer from the endpoint and hands it to the subclass's processData(). It
 * stops when that returns an action, when the client closes, or when no data is available, in
 * which case it registers fill interest and goes idle. Subclasses may override acquireInputData,
 * writeOutputData and the buffer hooks to transform traffic in both directions. Completion,
 * whether success or failure, closes the endpoint.
 */
package cz.talretro.net.server.jetty;

import cz.talretro.util.WSUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jetty.io.AbstractConnection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.util.BufferUtil;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.FutureCallback;
import org.eclipse.jetty.util.IteratingCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConnectionCallback extends IteratingCallback {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractConnectionCallback.class);
    protected final EndPoint endpoint;
    protected final AbstractConnection connection;
    /**
     * Allocated on demand and dropped again once drained, so an idle connection holds no buffer.
     */
    private ByteBuffer inputBuffer;
    private final Queue<Pair<Callback, ByteBuffer>> writeQueue = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean isWriting = new AtomicBoolean(false);

    public AbstractConnectionCallback(EndPoint endpoint, AbstractConnection connection) {
        this.connection = connection;
        this.endpoint = endpoint;
    }

    @Override
    final protected Action process() throws Throwable {
        // Fill the input buffer with data without blocking.
        LOG.debug("{}: process()", getClassName());
        while (true) {
            initInputBuffers();
            int filled = acquireInputData(inputBuffer);
            // Positive fill: the subclass consumes the data. A null action means keep looping and
            // read again.
            if (filled > 0) {
                Action action = processData();
                if (action != null) {
                    return action;
                }
            } else if (filled == 0) {
                // Nothing to read now: stop if the JDBC side has closed. Otherwise release an
                // empty buffer, ask Jetty to call process() again when data arrives, and idle.
                if (isConnectionClosed()) {
                    LOG.debug("Closing connection because JDBC connection is closed");
                    return Action.SUCCEEDED;
                }
                disposeBufferIfEmpty();
                connection.fillInterested();
                return Action.IDLE;
            } else {
                // A negative fill is end of stream; SUCCEEDED leads to onCompleteSuccess closing
                // the endpoint.
                LOG.debug("Client closed connection");
                return Action.SUCCEEDED;
            }
        }
    }

    protected int acquireInputData(ByteBuffer buffer) throws IOException {
        final int filled = endpoint.fill(buffer);
        if (LOG.isTraceEnabled() && filled > 0)
            LOG.trace("input data read: {} - {}", filled, WSUtils.bufferToUnicodeString(buffer));
        else
            LOG.debug("input data read: {}", filled);
        return filled;
    }

    /**
     * Blocks the calling thread until the write completes. A failed write surfaces from get() as
     * ExecutionException, and an interrupt is rethrown unchecked.
     */
    protected void writeOutputData(ByteBuffer... outBuffer) throws ExecutionException {
        final FutureCallback blockingCallback = new FutureCallback();
        endpoint.write(blockingCallback, outBuffer);
        try {
            blockingCallback.get();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected ByteBuffer getInputBuffer() {
        initInputBuffers();
        return inputBuffer;
    }

    /**
     * Carries bytes already read by the previous protocol into this input buffer, so later fills
     * append after them and they are processed first.
     */
    public void upgrade(ByteBuffer unconsumedData) {
        initInputBuffers();
        BufferUtil.append(inputBuffer, unconsumedData);
    }

    private String getClassName() {
        return this.getClass().getSimpleName();
    }

    protected void initInputBuffers() {
        if (inputBuffer == null)
            inputBuffer = BufferUtil.allocate(getBufferSize());
    }

    protected void clearBuffer() {
        inputBuffer = null;
    }

    /**
     * Only a buffer with no unread bytes is dropped, so a partial message survives an idle period.
     */
    protected void disposeBufferIfEmpty() {
        if ((inputBuffer != null) && (inputBuffer.remaining() == 0))
            inputBuffer = null;
    }

    protected int getBufferSize() {
        return connection.getInputBufferSize();
    }

    abstract protected Action processData() throws Throwable;
    abstract protected boolean isConnectionClosed();

    @Override
    protected void onCompleteSuccess() {
        LOG.debug("onCompleteSuccess(): closing...");
        endpoint.close();
    }

    @Override
    protected void onCompleteFailure(Throwable cause) {
        LOG.error("onCompleteFailure()", cause);
        endpoint.close();
    }

    public InetSocketAddress getRemoteAddress() {
        return endpoint.getRemoteAddress();
    }

    /**
     * Closes the socket first, then the iterating callback itself.
     */
    @Override
    public void close() {
        endpoint.close();
        super.close();
    }

}
