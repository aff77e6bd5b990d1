package cz.talretro.util;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Registers the Bouncy Castle security provider once per JVM.
 */
public final class BounceCastleInitializer {

	private BounceCastleInitializer() {
	}

	public static synchronized void init() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}
}
