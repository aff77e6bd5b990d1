/*
 * Callback with no arguments, invoked when a certificate changes.
 */
package cz.talretro.net.server.cloud;

public interface CertificateChangedListener {
    void onCertificateChanged();
}
