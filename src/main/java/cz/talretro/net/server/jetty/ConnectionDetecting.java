/*
 * Gives connection factories a shared protocol detection: the first getBytesLength() bytes of the
 * incoming buffer are tested against the factory's Detector.Type.
 */
package cz.talretro.net.server.jetty;

import cz.talretro.net.server.http.Detector;

import java.nio.ByteBuffer;

import org.eclipse.jetty.server.ConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface ConnectionDetecting extends ConnectionFactory.Detecting {
    /**
     * Interface fields are implicitly static, so all implementing factories share this one logger.
     */
    static final Logger LOG = LoggerFactory.getLogger(ConnectionFactory.Detecting.class);

    Detector.Type getType();

    default ConnectionFactory.Detecting.Detection detect(ByteBuffer byteBuffer) {
        Detector.Type type = getType();
        // Jetty calls detect again once more bytes have arrived.
        if (byteBuffer.remaining() < type.getBytesLength())   // needs more bytes
            return Detection.NEED_MORE_BYTES;

        byte[] bytes = new byte[type.getBytesLength()];
        // The mark lets the header be put back when the type keeps it or the match fails, so other
        // factories still see it. A match that does not keep it consumes the bytes.
        byteBuffer.mark();
        byteBuffer.get(bytes);
        boolean isType = type.is(bytes);
        if (type.keepHeaderBytes() || !isType)
            byteBuffer.reset();

        if (isType)
            LOG.debug("Detected connection: {}", type);
        else if (LOG.isDebugEnabled())
            LOG.debug(this.getClass().getSimpleName() + " detected connection: " + Detector.getType(bytes));

        return isType ? Detection.RECOGNIZED : Detection.NOT_RECOGNIZED;
    }
}
