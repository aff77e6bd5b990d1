package cz.talretro.net.server.cloud;

import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the TLS context of the load-balancer channel from the global certificate held by
 * SecureChatKeyStore (a key store with the server key and certificate).
 */
public final class SecureChatSslContextFactory {

	private static final Logger LOG = LoggerFactory.getLogger(SecureChatSslContextFactory.class);

	private static volatile SSLContext serverContext;

	private SecureChatSslContextFactory() {
	}

	/**
	 * (Re)loads the key store from the current certificate and replaces the server context. On
	 * failure the previous context stays in use.
	 */
	public static synchronized void init() {
		try {
			KeyStore keyStore = KeyStore.getInstance("JKS");
			keyStore.load(SecureChatKeyStore.asInputStream(), SecureChatKeyStore.getCertificatePassword());

			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, SecureChatKeyStore.getKeyStorePassword());

			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);

			SecureChatKeyStore.setLoadbalKeyStore(keyStore);
			serverContext = context;
			LOG.info("Secure chat SSL context initialized.");
		} catch (Exception e) {
			LOG.error("Secure chat SSL context initialization failed.", e);
		}
	}

	public static SSLContext getServerContext() {
		return serverContext;
	}
}
