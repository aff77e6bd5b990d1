/*
 * Defines how connections are tracked by company session and license. Add and delete calls pair
 * up, clearForLicense drops a license wholesale, and queries separate license-consuming
 * application counts from raw connected counts, with ConnectionType.ALL as a wildcard.
 */
package cz.talretro.net.server.tcp;

import cz.talretro.api.ConnectionType;
import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.CompanySessionId;
import cz.talretro.net.server.services.data.Connection;

import java.util.Collection;

public interface ConnectionRegistry {

    void addConnection(ConnectionType connectionType, Authenticator auth, String databaseName, String licenseId);

    void delConnection(CompanySessionId companySessionId, String licenseId);

    void clearForLicense(String licenseId);

    int getConnectedApplicationCount(ConnectionType connectionType);

    int getConnectedApplicationCount(ConnectionType connectionType, String licenseId);

    int getAllConnectedApplicationCount(ConnectionType connectionType, String licenseId);

    int getAllConnectedApplicationCount(ConnectionType connectionType);

    Collection<Connection> getConnectionList(ConnectionType connectionType);

    boolean contains(CompanySessionId companySessionId);

}
