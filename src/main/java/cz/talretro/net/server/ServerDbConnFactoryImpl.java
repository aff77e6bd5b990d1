/*
 * Registers itself as the global ServerDbConnFactory once the container calls init, then hands out
 * JDBC connections from the injected manager with the impersonating customizer switched on only
 * while each connection is fetched.
 */
package cz.talretro.net.server;

import cz.talretro.api.ServerDbConnFactory;
import cz.talretro.net.server.database.ImpersonatingConnectionCustomizer;
import cz.talretro.net.server.database.ServerDbConnManager;

import java.sql.Connection;

import javax.annotation.PostConstruct;

public final class ServerDbConnFactoryImpl extends ServerDbConnFactory {

	private final ServerDbConnManager serverConnManager;

	public ServerDbConnFactoryImpl(ServerDbConnManager serverConnManager) {
		this.serverConnManager = serverConnManager;
	}

	@PostConstruct
	public void init() {
		ServerDbConnFactory.set(this);
	}

	@Override
	public Connection createConnection(String dbName) {
		try {
			ImpersonatingConnectionCustomizer.enable();
			return serverConnManager.getJDBCConnection(dbName);
		} finally {
			// Runs in finally so the customizer is switched off again even when the fetch throws.
			ImpersonatingConnectionCustomizer.disable();
		}
	}

}
