package cz.talretro.api;

import java.sql.Connection;

/**
 * Source of JDBC connections to company databases. The server registers its implementation with
 * {@link #set(ServerDbConnFactory)}; the company engine obtains it with {@link #get()}.
 */
public abstract class ServerDbConnFactory {

	private static volatile ServerDbConnFactory instance;

	public static void set(ServerDbConnFactory factory) {
		instance = factory;
	}

	/**
	 * @throws IllegalStateException when no factory was registered yet
	 */
	public static ServerDbConnFactory get() {
		ServerDbConnFactory factory = instance;
		if (factory == null) {
			throw new IllegalStateException("ServerDbConnFactory is not set");
		}
		return factory;
	}

	/**
	 * @param dbName name of the company database
	 * @return a new connection; the caller closes it
	 */
	public abstract Connection createConnection(String dbName);
}
