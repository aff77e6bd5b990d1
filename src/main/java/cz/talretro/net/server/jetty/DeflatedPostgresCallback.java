/*
 * Wraps PostgreSQL traffic in deflate-compressed blocks. Incoming bytes collect in a second,
 * wrapped buffer and are inflated one block at a time into the regular input buffer that the
 * inherited processing reads. Outgoing buffers are split into blocks of at most DEFLATE_BLOCK_SIZE
 * plain bytes, and each block is compressed on its own. Every block is framed by an 8-byte header:
 * the compressed length and then the plain length, both big-endian 32-bit ints. The wrapped buffer
 * is allocated and released alongside the plain one through the overridden buffer hooks.
 */
package cz.talretro.net.server.jetty;

import cz.talretro.net.server.tcp.JDBCServer;
import cz.talretro.util.WSUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.util.BufferUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeflatedPostgresCallback extends PlainPostgresCallback {
    private static final Logger LOG = LoggerFactory.getLogger(DeflatedPostgresCallback.class);

    /**
     * Largest plain chunk per outgoing block: 10000 bytes go out as blocks of 4096, 4096 and 1808.
     */
    public static final int DEFLATE_BLOCK_SIZE = 4 * 1024;
    /**
     * Raw compressed bytes from the socket, kept until a whole block is present.
     */
    private ByteBuffer inputWrappedBuffer;

    public DeflatedPostgresCallback(PlainPostgresConnection connection, JDBCServer jdbcServer, EndPoint endpoint) {
        super(connection, jdbcServer, endpoint);
    }

    @Override
    protected int acquireInputData(ByteBuffer buffer) throws IOException {
        // Fills the wrapped buffer rather than the one passed in; that buffer only ever receives
        // inflated bytes.
        int filled = super.acquireInputData(inputWrappedBuffer);
        // Nothing new and nothing buffered: 0 or -1 passes through so the caller idles or closes.
        if (filled <= 0 && !inputWrappedBuffer.hasRemaining())
            return filled;
        if (LOG.isDebugEnabled())
            LOG.debug("input deflated data read: {} - {}", filled, WSUtils.bufferToString(inputWrappedBuffer));
        WrapResult decompress = decompress(inputWrappedBuffer, buffer);
        // An incomplete block reports 0. The caller then idles, and the non-empty wrapped buffer
        // is kept until the rest arrives.
        if (decompress.getState() == WrapResult.State.NEED_MORE_DATA) {
            // nebylo přečteno dost dat (z inputWrappedBuffer)
            return 0;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Decompress: {}", decompress);
            LOG.debug("Decompressed data: {}", WSUtils.bufferToUnicodeString(buffer));
        }
        // One block is inflated per call. Blocks already buffered are taken on later loop
        // iterations because the wrapped buffer still has remaining bytes.
        return decompress.getBytesProduced();
    }

    @Override
    protected void writeOutputData(ByteBuffer... outBuffer) throws ExecutionException {
        // Each buffer is compressed and written separately, blocking per buffer.
        for (ByteBuffer buffer : outBuffer) {
            super.writeOutputData(compressData(buffer));
        }
    }

    @Override
    protected void initInputBuffers() {
        super.initInputBuffers();
        // Allocated together with the plain buffer and sized the same, from the connection's input
        // buffer size.
        if (inputWrappedBuffer == null)
            inputWrappedBuffer = BufferUtil.allocate(getBufferSize());
    }

    @Override
    protected void clearBuffer() {
        super.clearBuffer();
        inputWrappedBuffer = null;
    }

    @Override
    protected void disposeBufferIfEmpty() {
        super.disposeBufferIfEmpty();
        if ((inputWrappedBuffer != null) && (inputWrappedBuffer.remaining() == 0))
            inputWrappedBuffer = null;
    }

    private ByteBuffer[] compressData(ByteBuffer outBuffer) {
        WrapResult compress = compress(outBuffer);
        LOG.debug("Compressing data: {}", compress.toString());
        return compress.getResultData();
    }

    // vezme si vstupni buffer, zkomprimuje co v nem nyni je a vraci pole zkomprimovanych dat
    private WrapResult compress(ByteBuffer input) {
        LOG.debug("Compressing {} bytes", input.remaining());

        List<ByteBuffer> resultBuffers = new ArrayList<>();
        int bytes = 0;
        int bytesProduced = 0;

        // A Deflater is created per call and reset after each block, so every block is a complete
        // deflate stream that can be inflated on its own.
        Deflater compresser = new Deflater(Deflater.DEFAULT_COMPRESSION);
        compresser.setStrategy(Deflater.DEFAULT_STRATEGY);

        while (input.remaining() > 0) {
            int plainSize = Math.min(DEFLATE_BLOCK_SIZE, input.remaining());
            bytes += plainSize;
            byte[] plain = new byte[plainSize];
            input.get(plain);
            compresser.setInput(plain, 0, plainSize);
            compresser.finish();
            byte output[] = new byte[plainSize + 64]; // room for deflate's overhead on data it cannot shrink
            // Because finish() was called, one deflate call is expected to emit the whole stream
            // into output.
            int compressedSize = compresser.deflate(output);

            // Example: 4096 plain bytes compressed to 300 give the header 00 00 01 2C 00 00 10 00.
            byte[] header = new byte[8];
            // write deflated length
            header[0] = (byte) ((compressedSize >> 24) & 0xFF);
            header[1] = (byte) ((compressedSize >> 16) & 0xFF);
            header[2] = (byte) ((compressedSize >> 8) & 0xFF);
            header[3] = (byte) ((compressedSize >> 0) & 0xFF);
            // write original length
            header[4] = (byte) ((plainSize >> 24) & 0xFF);
            header[5] = (byte) ((plainSize >> 16) & 0xFF);
            header[6] = (byte) ((plainSize >> 8) & 0xFF);
            header[7] = (byte) ((plainSize >> 0) & 0xFF);
            // Produced bytes include the framing: 8 per block plus the compressed size.
            bytesProduced += header.length + compressedSize;
            ByteBuffer wrapBuffer = BufferUtil.allocate(header.length + compressedSize);
            BufferUtil.append(wrapBuffer, header, 0, header.length);
            BufferUtil.append(wrapBuffer, output, 0, compressedSize);
            resultBuffers.add(wrapBuffer);
            compresser.reset();
        }
        compresser.end();
        // bytes is the plain count consumed. An empty input yields an empty array, so nothing is
        // written.
        return WrapResult.ok().setResultData(resultBuffers.toArray(new ByteBuffer[0]), bytes, bytesProduced);
    }

    /**
     * Outcome of a compress or decompress step: state, input bytes consumed, output bytes
     * produced, and for compression the framed buffers.
     */
    static class WrapResult {
        enum State {
            OK,
            NEED_MORE_DATA
        }

        private final State state;
        private final int bytesProduced;
        private final int bytesConsumed;
        private ByteBuffer[] resultData;

        public WrapResult(State state, int bytesConsumed, int bytesProduced) {
            this.state = state;
            this.bytesConsumed = bytesConsumed;
            this.bytesProduced = bytesProduced;
        }

        public static WrapResult needMoreData() {
            return new WrapResult(State.NEED_MORE_DATA, 0, 0);
        }

        public static WrapResult ok() {
            return new WrapResult(State.OK, 0, 0);
        }

        public State getState() {
            return state;
        }

        public int getBytesProduced() {
            return bytesProduced;
        }

        public int getBytesConsumed() {
            return bytesConsumed;
        }

        public ByteBuffer[] getResultData() {
            return resultData;
        }

        /**
         * Returns a new instance with the same state instead of changing this one.
         */
        public WrapResult setResultData(ByteBuffer[] resultData, int bytesConsumed, int bytesProduced) {
            WrapResult result = new WrapResult(state, bytesConsumed, bytesProduced);
            result.resultData = resultData;
            return result;
        }

        @Override
        public String toString() {
            return "WrapResult{" +
                    "state=" + state +
                    ", produced=" + bytesProduced +
                    ", consumed=" + bytesConsumed +
                    '}';
        }
    }

    /**
     * Inflates exactly one framed block from input into output. If the header or body is not
     * complete yet, it returns NEED_MORE_DATA with input's position unchanged.
     */
    private WrapResult decompress(ByteBuffer input, ByteBuffer output) {
        int bytesConsumed = 0;
        int bytesProduced = 0;
        int bytesRemaining = input.remaining();

        if (input.remaining() < 8) {
            return WrapResult.needMoreData();
        }
        input.mark();
        int length = readLength(input);
        // A negative length, meaning the top bit is set, cannot come from compress. The exception
        // propagates out of process().
        if (length < 0) {
            throw new RuntimeException("Invalid deflated block length: " + length);
        }
        // the plain length still follows before the compressed data
        if (input.remaining() - 4 < length) {
            input.reset();
            return WrapResult.needMoreData();
        }
        int plainLength = readLength(input);
        // The whole plain block must fit beside the bytes still unconsumed in the output buffer,
        // which compacting moves to its start.
        BufferUtil.compact(output);
        // Example: with capacity 8192 and 100 unread bytes, a plain block of at most 8092 bytes is
        // accepted.
        if (plainLength < 0 || plainLength > output.capacity() - output.remaining()) {
            throw new RuntimeException("Invalid plain block length: " + plainLength);
        }
        byte[] inBuf = new byte[length];
        byte[] outBuf = new byte[plainLength];
        input.get(inBuf);
        Inflater decompresser = new Inflater();
        decompresser.setInput(inBuf, 0, length);
        try {
            // outBuf is sized from the header, and all plainLength bytes of it are appended below.
            decompresser.inflate(outBuf);
        } catch (DataFormatException dfe) {
            LOG.error("Decompressing error: Data format exception", dfe);
            throw new RuntimeException("Data format exception - " + dfe.getMessage());
        } finally {
            // end() in finally releases the native inflater even when the data is corrupt.
            decompresser.end();
        }
        BufferUtil.append(output, outBuf, 0, plainLength);
        // Consumed counts the header plus the compressed bytes; produced is plainLength (append may
        // compact output, so the growth of its limit can be smaller).
        bytesConsumed = bytesRemaining - input.remaining();
        bytesProduced = plainLength;
        return new WrapResult(WrapResult.State.OK, bytesConsumed, bytesProduced);
    }

    /**
     * Reads four bytes as a big-endian int and advances the position. Masking with 0xff prevents
     * sign extension, so 00 00 01 2C gives 300.
     */
    private static int readLength(ByteBuffer input) {
        int ch1 = input.get();
        int ch2 = input.get();
        int ch3 = input.get();
        int ch4 = input.get();
        int length = ((ch1 & 0xff) << 24) + ((ch2 & 0xff) << 16) + ((ch3 & 0xff) << 8) + ((ch4 & 0xff) << 0);
        return length;
    }
}
