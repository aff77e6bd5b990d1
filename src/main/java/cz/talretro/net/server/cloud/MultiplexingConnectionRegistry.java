/*
 * Keeps a separate BasicConnectionRegistry per instance id and forwards every ConnectionRegistry
 * call to the one belonging to the instance that is current at call time. Registries are created
 * on first use and are never removed. Counts and connection lists therefore never mix instances. A
 * connection added under one instance is invisible to contains or delConnection issued under
 * another.
 */
package cz.talretro.net.server.cloud;

import cz.talretro.api.ConnectionType;
import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.CompanySessionId;
import cz.talretro.net.server.services.data.Connection;
import cz.talretro.net.server.tcp.BasicConnectionRegistry;
import cz.talretro.net.server.tcp.ConnectionRegistry;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class MultiplexingConnectionRegistry implements ConnectionRegistry {

	private final InstanceRegistry instanceRegistry;
	private final ConcurrentMap<String, ConnectionRegistry> connectionRegistries;

	public MultiplexingConnectionRegistry(InstanceRegistry instanceRegistry) {
		this.instanceRegistry = instanceRegistry;
		this.connectionRegistries = new ConcurrentHashMap<>();
	}

	/**
	 * The instance id is read outside the lock; only the lookup-or-create step runs under this
	 * object's monitor.
	 */
	private ConnectionRegistry delegate() {
		String instance = instanceRegistry.getCurrent();
		ConnectionRegistry registry;
		// The lock makes the containsKey/put pair atomic. Two first calls for the same instance
		// then share one registry, rather than one call recording connections into a registry that
		// the other call then overwrites and loses.
		synchronized (this) {
			ConnectionRegistry current;
			if (connectionRegistries.containsKey(instance)) {
				current = connectionRegistries.get(instance);
			} else {
				current = new BasicConnectionRegistry();
				connectionRegistries.put(instance, current);
			}
			registry = current;
		}
		return registry;
	}

	@Override
	public void addConnection(ConnectionType connectionType, Authenticator authenticator, String databaseName,
			String licenseId) {
		delegate().addConnection(connectionType, authenticator, databaseName, licenseId);
	}

	@Override
	public void delConnection(CompanySessionId companySessionId, String licenseId) {
		delegate().delConnection(companySessionId, licenseId);
	}

	/**
	 * Only the current instance's registry is cleared for the license; other instances keep their
	 * entries.
	 */
	@Override
	public void clearForLicense(String licenseId) {
		delegate().clearForLicense(licenseId);
	}

	@Override
	public int getConnectedApplicationCount(ConnectionType connectionType) {
		return delegate().getConnectedApplicationCount(connectionType);
	}

	@Override
	public int getConnectedApplicationCount(ConnectionType connectionType, String licenseId) {
		return delegate().getConnectedApplicationCount(connectionType, licenseId);
	}

	@Override
	public int getAllConnectedApplicationCount(ConnectionType connectionType, String licenseId) {
		return delegate().getAllConnectedApplicationCount(connectionType, licenseId);
	}

	@Override
	public int getAllConnectedApplicationCount(ConnectionType connectionType) {
		return delegate().getAllConnectedApplicationCount(connectionType);
	}

	@Override
	public Collection<Connection> getConnectionList(ConnectionType connectionType) {
		return delegate().getConnectionList(connectionType);
	}

	@Override
	public boolean contains(CompanySessionId companySessionId) {
		return delegate().contains(companySessionId);
	}

}
