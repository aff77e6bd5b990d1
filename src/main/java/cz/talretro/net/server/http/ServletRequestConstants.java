/*
 * Servlet request attribute names under which the container exposes the TLS client certificate
 * chain, cipher suite and key size.
 */
package cz.talretro.net.server.http;

public interface ServletRequestConstants {
	String X509_CERTIFICATE_CHAIN = "javax.servlet.request.X509Certificate";
	String CIPHER_SUITE = "javax.servlet.request.cipher_suite";
	String KEY_SIZE = "javax.servlet.request.key_size";
}
