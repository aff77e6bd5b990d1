/*
 * Builds one process-wide TLS context from a JKS key store whose bytes are kept in the database.
 * When the database holds no certificate, or holds one self-issued under a past name, it generates
 * a self-signed RSA certificate. initSSL calls reloadKeyStore, which fills the shared static
 * store, then builds a key manager factory and SSL context from that store and caches client and
 * server socket factories. getSSF and getServerSSF throw until initSSL has succeeded. The methods
 * that change state are synchronized on the class, so concurrent first calls build the context
 * only once.
 */
package cz.talretro.net.server.tcp;

import cz.talretro.net.server.DatabaseManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.ArrayUtils;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util funkce pro partnera socketu
 */
public final class SslHolder {

    private static final Logger LOG = LoggerFactory.getLogger(SslHolder.class);

    /**
     * Cached client factory, null until initSSL completes; once it is set, later initSSL calls
     * return without doing anything.
     */
    private static SSLSocketFactory ssf = null;

    private static SSLServerSocketFactory serverssf = null;

    /**
     * Set by initSSL and null before then; it is public and non-final, so callers can read it
     * directly.
     */
    public static SSLContext sc;

    /**
     * Alias under which generateKeys stores the private key and chain, and under which
     * isOursAndPastCertificate looks the certificate up.
     */
    public static final String KEYSTORE_ALIAS = "talretro";

    /**
     * Shared password for the store and its key entry; load, store, setKeyEntry and the key
     * manager factory must all use the same one.
     */
    public static final String KEYSTORE_PASSWORD = "";

    public static final int CERTIFICATE_KEY_LENGTH = 2048;

    /**
     * Issuer names of self-signed certificates that reloadKeyStore replaces; each must equal the
     * certificate's issuer DN string exactly, including attribute order and spacing.
     */
    public static final List< String > PAST_NAMES_FOR_CERTIFICATES = Arrays.asList( new String[] {
            "CN=TalreTro Server, O=TalreTro s.r.o.",
            "CN=FlexiBee Server SelfSigned Certificate, O=FlexiBee Systems s.r.o.",
            "CN=ABRA Flexi Server SelfSigned Certificate, O=ABRA Flexi s.r.o.",
            "CN=ABRA Flexi Server SelfSigned Certificate, O=ABRA Software a.s."
    } );

    /**
     * Subject and issuer of every generated certificate; it is not in the past list, so a freshly
     * generated certificate is not regenerated on the next reload.
     */
    public static final String CURRENT_NAME_FOR_CERTIFICATE = "CN=ABRA Flexi Server Self-signed Certificate, O=ABRA Software s.r.o.";

    /**
     * Both check methods only log the subject of the first certificate and never throw, so any
     * peer chain passes; it reports no accepted issuers.
     */
    private static final TrustManager DUMMY_TRUST_MANAGER = new X509TrustManager() {
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[]{};
        }

        @Override
        public void checkClientTrusted( X509Certificate[] certs, String authType ) throws CertificateException {
            LOG.warn( "UNKNOWN CLIENT CERTIFICATE: " + certs[ 0 ].getSubjectDN() );
        }

        @Override
        public void checkServerTrusted( X509Certificate[] certs, String authType ) throws CertificateException {
            LOG.warn( "UNKNOWN SERVER CERTIFICATE: " + certs[ 0 ].getSubjectDN() );
        }
    };

    private static final KeyStore KEYSTORE;

    static {
        // Starts as an empty in-memory store (null stream), so generateKeys can add an entry
        // before anything is read from the database; any failure here aborts class initialization.
        try {
            KEYSTORE = KeyStore.getInstance( "JKS" );
            KEYSTORE.load( null, KEYSTORE_PASSWORD.toCharArray() );
        } catch ( Exception e ) {
            LOG.error( "Error creating SSL server socket factory", e );
            throw new RuntimeException( e );
        }
    }

    private SslHolder() {
        // no instance
    }

    /**
     * Returns a new array on each call, but it always wraps the same shared trust manager.
     */
    public static TrustManager[] getTrustManagers() {
        return new TrustManager[]{ DUMMY_TRUST_MANAGER };
    }

    /**
     * Adds a fresh 2048-bit RSA key pair with a self-signed SHA256withRSA certificate under
     * KEYSTORE_ALIAS, overwriting any entry with that alias; the store must already be loaded.
     */
    protected static void generateKeys( KeyStore keyStore ) {
        final long msDay = 24 * 60 * 60 * 1000;
        // Multiplied by the long msDay, 100000 × 86,400,000 ms = 8.64e12 ms, about 274 years; in
        // int arithmetic the product would overflow.
        long validityInDays = 100000;

        // Not-before is one day back, so peers whose clocks run up to a day behind already see the
        // certificate as valid.
        Date validityBeginDate = new Date( System.currentTimeMillis() - msDay );

        // Not-After date: we'll get 100 thousand days validity
        Date validityEndDate = new Date( System.currentTimeMillis() + validityInDays * msDay );

        char[] keyPass = KEYSTORE_PASSWORD.toCharArray();

        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance( "RSA" );
            keyPairGenerator.initialize( CERTIFICATE_KEY_LENGTH, new SecureRandom() );

            KeyPair keyPair = keyPairGenerator.generateKeyPair();

            X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
            X500Principal dnName = new X500Principal( CURRENT_NAME_FOR_CERTIFICATE );

            certGen.setSerialNumber( BigInteger.valueOf( System.currentTimeMillis() ) );
            certGen.setSubjectDN( dnName );
            certGen.setIssuerDN( dnName ); // use the same
            certGen.setNotBefore( validityBeginDate );
            certGen.setNotAfter( validityEndDate );
            certGen.setPublicKey( keyPair.getPublic() );
            certGen.setSignatureAlgorithm( "SHA256withRSA" );

            X509Certificate[] chain = new X509Certificate[ 1 ];

            // selfsign certificate
            chain[ 0 ] = certGen.generate( keyPair.getPrivate() );
            // Throws a GeneralSecurityException if now lies outside the window, before anything is
            // written, so the store is then left unchanged.
            chain[ 0 ].checkValidity();

            keyStore.setKeyEntry( KEYSTORE_ALIAS, keyPair.getPrivate(), keyPass, chain );
        } catch ( GeneralSecurityException e ) {
            throw new RuntimeException( e );
        }
    }

    static KeyStore getKeyStore() {
        return KEYSTORE;
    }

    /**
     * Replaces the key entry, serializes the whole store and saves the bytes with
     * setCertificate(true, ...), the variant reloadKeyStore reads first.
     */
    private static synchronized void generateNewAndSetCertificate( KeyStore ks, DatabaseManager databaseManager ) throws GeneralSecurityException, IOException {
        generateKeys( ks );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store( out, KEYSTORE_PASSWORD.toCharArray() );
        databaseManager.setCertificate( true, out.toByteArray() );
    }

    public static synchronized void reloadKeyStore( DatabaseManager databaseManager ) {
        try {
            char[] password = KEYSTORE_PASSWORD.toCharArray();

            // The true variant is tried first and false is the fallback; a certificate is
            // generated only when both are null.
            byte[] data = databaseManager.getCertificate( true );
            if ( data == null ) {
                data = databaseManager.getCertificate( false );
            }

            // This is the shared static store, so loading or regenerating here changes what
            // initSSL hands to the key manager factory.
            KeyStore ks = getKeyStore();

            if ( data == null ) { // was null even for false
                LOG.warn( "Generating new certificate" );
                generateNewAndSetCertificate( ks, databaseManager );
            } else {
                // Replaces the store's whole contents; wrong password or corrupt bytes throw and
                // end in the RuntimeException below.
                ks.load( new ByteArrayInputStream( data ), password );

                // The replacement is saved back, so a stored past-name certificate is regenerated
                // only on the first reload that sees it.
                if ( isOursAndPastCertificate( ks ) ) {
                    LOG.warn( "Weak self-signed certificate detected, so generating stronger one." );
                    generateNewAndSetCertificate( ks, databaseManager );
                }
            }
        } catch ( Exception e ) {
            LOG.error( "Error creating SSL server socket factory", e );
            throw new RuntimeException( e );
        }
    }

    /**
     * True only when the alias entry exists, its issuer DN string equals its subject DN string,
     * and that issuer is in PAST_NAMES_FOR_CERTIFICATES; a certificate issued under
     * CURRENT_NAME_FOR_CERTIFICATE returns false.
     */
    private static synchronized boolean isOursAndPastCertificate( KeyStore ks ) throws KeyStoreException {
        X509Certificate cert = ( X509Certificate ) ks.getCertificate( KEYSTORE_ALIAS );

        if ( cert == null ) {
            return false;
        }

        String issuerDN = cert.getIssuerDN().toString();

        boolean selfSigned = issuerDN != null && issuerDN.equals( cert.getSubjectDN().toString() );

        return PAST_NAMES_FOR_CERTIFICATES.contains( issuerDN ) && selfSigned;
    }

    /**
     * If any step fails, ssf stays null, so the next call starts again from reloadKeyStore.
     */
    public static synchronized void initSSL( DatabaseManager databaseManager ) {
        if ( ssf == null ) {
            try {
                reloadKeyStore( databaseManager );

                char[] password = KEYSTORE_PASSWORD.toCharArray();

                // The factory takes its key from the store just reloaded, unlocked with the same
                // password used in setKeyEntry.
                KeyManagerFactory kmf = KeyManagerFactory.getInstance( "SunX509" );
                kmf.init( getKeyStore(), password );

                sc = SSLContext.getInstance( "TLS" );
                // With null as the SecureRandom argument, the platform picks its default source of
                // randomness.
                sc.init( kmf.getKeyManagers(), getTrustManagers(), null );

                // The engine is created only to log the default protocols and cipher suites; it is
                // not kept.
                SSLEngine engine = sc.createSSLEngine();
                LOG.info( String.format( "Enabled SSL protocols: %s", ArrayUtils.toString( engine.getEnabledProtocols() ) ) );
                LOG.info( String.format( "Enabled SSL cipher suites: %s", ArrayUtils.toString( engine.getEnabledCipherSuites() ) ) );

                ssf = sc.getSocketFactory();
                serverssf = sc.getServerSocketFactory();
            } catch ( Exception e ) {
                LOG.error( "Error creating SSL server socket factory", e );
                throw new RuntimeException( e );
            }
        }
    }

    /**
     * Throws rather than returning null when initSSL has not yet succeeded.
     */
    public static SSLSocketFactory getSSF() {
        if ( ssf == null ) {
            throw new RuntimeException( "Error: SSLSocketFactory not initialized, call initSSL(DatabaseManager) first" );
        }
        return ssf;
    }

    public static SSLServerSocketFactory getServerSSF() {
        if ( serverssf == null ) {
            throw new RuntimeException( "Error: SSLServerSocketFactory not initialized, call initSSL(DatabaseManager) first" );
        }
        return serverssf;

    }
}
