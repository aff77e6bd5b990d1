/*
 * Wraps a socket's streams in anonymous filter streams that tally bytes read and written per
 * connection. On the first close the tallies are added to the server-wide BYTES_IN and BYTES_OUT
 * totals, and appendToString exposes them for logging.
 */
package cz.talretro.net.server.http.socket;

import cz.talretro.net.server.TalreTroServer;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SocketWrapper counting the bytes read and written, added to the server totals on close.
 */
public class CountingFlexibeeSocket extends SocketWrapper {

    static final Logger LOG = LoggerFactory.getLogger(CountingFlexibeeSocket.class);

    private final FilterInputStream in;
    private final FilterOutputStream out;
    /**
     * Running per-connection totals, added to the server counters only on close.
     */
    transient long inBytes = 0;
    transient long outBytes = 0;

    public CountingFlexibeeSocket(final Socket socket) throws IOException {
        super(socket);
        LOG.trace("Counting traffic on {}", socket);

        this.out = new FilterOutputStream(socket.getOutputStream()) {

            @Override
            public void write(final int b) throws IOException {
                CountingFlexibeeSocket.this.outBytes += 1;
                this.out.write(b);
            }

            // Overriding the array form forwards the whole block at once instead of
            // FilterOutputStream's byte-by-byte default, counting len bytes once.
            @Override
            public void write(final byte[] b, final int off, final int len) throws IOException {
                CountingFlexibeeSocket.this.outBytes += len;
                this.out.write(b, off, len);
            }
        };

        this.in = new FilterInputStream(socket.getInputStream()) {
            @Override
            public int read() throws IOException {
                final int val = this.in.read();
                // An end-of-stream result of -1 is not counted.
                if (val >= 0) {
                    CountingFlexibeeSocket.this.inBytes += 1;
                }
                return val;
            }

            @Override
            public int read(final byte[] b, final int off, final int len) throws IOException {
                final int r = this.in.read(b, off, len);
                // Only positive results add, so -1 at end of stream and 0-byte reads leave the
                // count unchanged.
                if (r > 0) {
                    CountingFlexibeeSocket.this.inBytes += r;
                }
                return r;
            }
        };
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return this.in;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return this.out;
    }

    @Override
    public void close() throws IOException {
        // The isClosed guard adds the totals only once: a connection with 1200 bytes in and 300
        // out adds 1200 and 300 even if close is called twice.
        if (!this.isClosed()) {
            super.close();
            LOG.trace("Incrementing byte counters by {}.", this);
            TalreTroServer.BYTES_IN.addAndGet(this.inBytes);
            TalreTroServer.BYTES_OUT.addAndGet(this.outBytes);
        }
    }

    @Override
    public StringBuilder appendToString(StringBuilder sb) {
        return super
                .appendToString(sb)
                .append(", inBytes=").append(this.inBytes).append(", outBytes=").append(this.outBytes);
    }

}
