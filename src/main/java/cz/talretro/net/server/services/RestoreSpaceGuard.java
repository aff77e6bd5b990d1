package cz.talretro.net.server.services;

import cz.talretro.net.server.cloud.Cloud;
import cz.talretro.service.exception.InsufficientStorageException;

import java.io.File;
import java.io.InputStream;
import java.util.function.Function;
import java.util.function.LongSupplier;

import org.apache.commons.io.input.ProxyInputStream;

/**
 * Counting free-space guard for a restore (import) upload stream.
 * <p>
 * It compares the bytes that must still be uploaded (Content-Length minus bytes seen so far) plus the configured
 * reserve against the usable space on the spool disk, and rejects the request with
 * {@link InsufficientStorageException} as soon as they no longer fit. While the body is being received the check
 * fires at most once per {@link #CHECK_INTERVAL_BYTES} of received data.
 */
final class RestoreSpaceGuard {

    // how often the disk is sampled while the body is being received (fixed, not a setting)
    static final long CHECK_INTERVAL_BYTES = 64L * 1024 * 1024;

    private static final long MB = 1024L * 1024;
    private static final long GB = 1024L * 1024 * 1024;

    private final LongSupplier usableSpace;
    private final long reserveBytes;
    private final long contentLength;
    private final String companyId;
    private final Function<String, InsufficientStorageException> rejection;

    RestoreSpaceGuard(LongSupplier usableSpace, long reserveBytes, long contentLength, String companyId,
                      Function<String, InsufficientStorageException> rejection) {
        this.usableSpace = usableSpace;
        this.reserveBytes = reserveBytes;
        this.contentLength = contentLength;
        this.companyId = companyId;
        this.rejection = rejection;
    }

    /**
     * Builds a guard bound to the spool temp file: it samples {@link File#getUsableSpace()} and attaches the spool
     * directory and the reserve (rounded up to GB) to any rejection.
     */
    static RestoreSpaceGuard forFile(File tempFile, long contentLength, long reserveMb, String companyId) {
        final long reserveBytes = reserveMb * MB;
        final long reserveGb = (reserveBytes + GB - 1) / GB;
        final String directory = tempFile.getAbsoluteFile().getParent();
        return new RestoreSpaceGuard(tempFile::getUsableSpace, reserveBytes, contentLength, companyId,
                message -> new InsufficientStorageException(message, Cloud.isCloud(), reserveGb, directory));
    }

    /**
     * Refuses the upload up front when the reported Content-Length plus the reserve cannot fit the spool disk.
     */
    void checkBeforeUpload() {
        check(0);
    }

    /**
     * Wraps a body stream so free space is re-checked while it is being read (every CHECK_INTERVAL_BYTES) and the
     * request is rejected as soon as the upload no longer fits.
     */
    InputStream guard(InputStream in) {
        return new ProxyInputStream(in) {
            private long received;
            private long nextCheck = CHECK_INTERVAL_BYTES;

            @Override
            protected void afterRead(int n) {
                if (n > 0) {
                    received += n;
                    if (received >= nextCheck) {
                        check(received);
                        nextCheck = received + CHECK_INTERVAL_BYTES;
                    }
                }
            }
        };
    }

    private void check(long received) {
        final long remaining = contentLength >= 0 ? Math.max(0, contentLength - received) : 0;
        final long usable = usableSpace.getAsLong();
        if (remaining + reserveBytes > usable) {
            throw rejection.apply(String.format(
                    "Restore of company '%s' rejected: received %d B of %d B (Content-Length), %d B more needed plus "
                            + "reserve %d B, but only %d B usable",
                    companyId, received, contentLength, remaining, reserveBytes, usable));
        }
    }

}
