/*
 * Pins peer certificates per host:port on first use. The first TLS connection to an address
 * records the SHA-1 fingerprint of the leaf certificate's public key, and every later connection
 * to that address must present the same key, or the call throws. Pins live only in this static
 * in-memory map for the life of the JVM.
 */
package cz.talretro.net.server.brotherdiscovery;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pomocná třída, která nastaví SSL FP pro HttpsClient takový, aby v rámci clusterů
 * nebylo třeba používat platný certifikát. Je ale potřeba, abychom věděli, které
 * servery chceme chránit.
 */
public final class ClusterCertificateVerifier
{
    private static final Logger LOG = LoggerFactory.getLogger(ClusterCertificateVerifier.class);
    /**
     * Keyed "host:port". Entries are never removed, so a peer whose key changes is rejected until
     * restart.
     */
    private static final Map<String, String> FINGERPRINTS =
        Collections.synchronizedMap(new HashMap<String, String>());

    private ClusterCertificateVerifier()
    {

    }

    public static String getFingerprint(PublicKey cert)
    {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(cert.getEncoded());
            byte[] fp = md.digest();
            // Hex.encodeHex yields lowercase 40-character text; the comparison in verifyPeer
            // ignores case anyway.
            return new String(Hex.encodeHex(fp));

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static void verifyPeer(SSLSocket socket)
    {
        // getSession completes the handshake first if it has not run yet.
        SSLSession session = socket.getSession();
        try {
            String host = session.getPeerHost();
            int port = session.getPeerPort();
            String identifier = host + ":" + port;

            Certificate[] certs = session.getPeerCertificates();
            // Only the first certificate, the peer's own, is fingerprinted; the rest of the chain
            // is not looked at.
            String fp = getFingerprint(certs[0].getPublicKey());

            if (FINGERPRINTS.containsKey(identifier)) {
                String fp2 = FINGERPRINTS.get(identifier);
                // A mismatch surfaces as an unchecked RuntimeException to the caller making the
                // connection.
                if (!fp.equalsIgnoreCase(fp2)) {
                    throw new RuntimeException("different certificates");
                }
            } else {
                FINGERPRINTS.put(identifier, fp);
            }

            LOG.info("Connection to FP: {}", fp);

        } catch (SSLPeerUnverifiedException e) {
            throw new RuntimeException(e);
        }

    }
}
