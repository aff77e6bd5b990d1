/*
 * Socket endpoint that counts both directions of traffic and can dump it. fill counts what the
 * read returned, and flush counts how far the buffers' remaining bytes dropped, since a flush may
 * send only part of them.
 */
package cz.talretro.net.server.jetty;

import cz.talretro.net.server.TalreTroServer;
import cz.talretro.util.WSUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import org.eclipse.jetty.io.ManagedSelector;
import org.eclipse.jetty.io.SocketChannelEndPoint;
import org.eclipse.jetty.util.thread.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds bytes read to TalreTroServer.BYTES_IN and bytes written to BYTES_OUT, and dumps traffic as
 * text and bytes at trace level.
 */
public class LoggingSocketChannelEndPoint extends SocketChannelEndPoint {

    private static final Logger LOG = LoggerFactory.getLogger(LoggingSocketChannelEndPoint.class);
    public LoggingSocketChannelEndPoint(SocketChannel channel, ManagedSelector selector, SelectionKey key, Scheduler scheduler) {
        super(channel, selector, key, scheduler);
    }

    @Override
    public int fill(ByteBuffer buffer) throws IOException {
        int fill = super.fill(buffer);
        // Only positive fills are counted: 0 means nothing is available and -1 means end of
        // stream.
        if (fill > 0) {
            TalreTroServer.BYTES_IN.addAndGet(fill);
            if (LOG.isTraceEnabled()) {
                // Dumped after the read, so the output shows the buffer's content including the
                // new bytes.
                LOG.trace("IN: " + WSUtils.bufferToUnicodeString(buffer));
                LOG.trace("IN [B]: " + WSUtils.bufferToString(buffer));
            }
        }
        return fill;
    }

    @Override
    public boolean flush(ByteBuffer... buffers) throws IOException {
        // Dumped before flushing, while the buffers still hold everything queued to go out.
        if (LOG.isTraceEnabled()) {
            LOG.trace("OUT: " + WSUtils.bufferToUnicodeString(buffers));
            LOG.trace("OUT [B]: " + WSUtils.bufferToString(buffers));
        }
        // Bytes sent are measured as the drop in remaining bytes across all buffers. For example,
        // 1000 before and 200 after counts 800, even though flushed is false.
        long remainingBefore = Arrays.stream(buffers).mapToLong(b -> b.remaining()).sum();
        boolean flushed = super.flush(buffers);
        long remainingAfter = Arrays.stream(buffers).mapToLong(b -> b.remaining()).sum();
        if (remainingAfter < remainingBefore) {
            TalreTroServer.BYTES_OUT.addAndGet(remainingBefore - remainingAfter);
        }
        return flushed;
    }

}
