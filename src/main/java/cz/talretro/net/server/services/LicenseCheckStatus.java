/*
 * Holds an immutable pair of a license-listener check status and an optional message. Instances
 * come only from ok(), whose message is null, or from from(), which rejects a null status with a
 * NullPointerException but accepts a null message.
 */
package cz.talretro.net.server.services;

import cz.talretro.service.LicenseListener;

import java.util.Objects;

public final class LicenseCheckStatus {
    private final LicenseListener.CheckStatus status;
    private final String message;

    private LicenseCheckStatus(LicenseListener.CheckStatus status, String message) {
        this.status = status;
        this.message = message;
    }

    public static LicenseCheckStatus ok() {
        return new LicenseCheckStatus(LicenseListener.CheckStatus.OK, null);
    }

    public static LicenseCheckStatus from(LicenseListener.CheckStatus status, String message) {
        Objects.requireNonNull(status, "status must not be null");
        return new LicenseCheckStatus(status, message);
    }

    public LicenseListener.CheckStatus getCheckStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // A null message is printed as the text null after the colon.
        return status + ": " + message;
    }
}
