/*
 * Holds one company session connection: user, company session id, an optional auth session id, a
 * use count and the connection type. All values come through the constructor, and no setter
 * exists. Connections aggregates these objects, and toString gives a compact form for logs.
 */
package cz.talretro.net.server.services.data;

import cz.talretro.api.ConnectionType;
import cz.talretro.net.connector.AuthSessionId;
import cz.talretro.net.connector.CompanySessionId;

import java.io.Serializable;

public class Connection implements Serializable {

    /**
     * A fixed serial id keeps serialized forms compatible while the fields stay unchanged.
     */
    private static final long serialVersionUID = -3155929983184029059L;

    private String user;

    private CompanySessionId companySessionId;

    private AuthSessionId authSessionId; // may be NULL

    private int count;

    private ConnectionType connectionType;

    /**
     * Leaves every field null and the count at 0.
     */
    Connection() {
        // for JAXB only
    }

    public Connection(CompanySessionId companySessionId, int count, AuthSessionId authSessionId,
            String user, ConnectionType connectionType) {
        this.companySessionId = companySessionId;
        this.count = count;
        this.authSessionId = authSessionId;
        this.user = user;
        this.connectionType = connectionType;
    }

    public String getUser() {
        return user;
    }

    public CompanySessionId getCompanySessionId() {
        return companySessionId;
    }

    public AuthSessionId getAuthSessionId() {
        return authSessionId;
    }

    public int getCount() {
        return count;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    @Override
    public String toString() {
        // For example, user "u1" with count 3 gives "u1: [<company session id>] 3x"; the auth
        // session id and connection type are left out.
        return user + ": [" + companySessionId + "] " + count + "x";
    }

}
