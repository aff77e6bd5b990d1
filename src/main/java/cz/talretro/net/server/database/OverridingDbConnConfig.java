package cz.talretro.net.server.database;

/**
 * Connection configuration pointing to another DB server (and name mangling) than the given one;
 * the credentials stay those of the given configuration.
 */
public class OverridingDbConnConfig extends AbstractDbConnConfig {

	private final String host;
	private final int port;
	private final DbNameMangling nameMangling;
	private final DbConnConfig delegate;

	public OverridingDbConnConfig(String host, int port, DbNameMangling nameMangling, DbConnConfig delegate) {
		this.host = host;
		this.port = port;
		this.nameMangling = nameMangling;
		this.delegate = delegate;
	}

	@Override
	public String host() {
		return host;
	}

	@Override
	public int port() {
		return port;
	}

	@Override
	public String user() {
		return delegate.user();
	}

	@Override
	public String password() {
		return delegate.password();
	}

	@Override
	public DbNameMangling nameMangling() {
		return nameMangling;
	}
}
