/*
 * Immutable, serializable record of one company session: its session id, the auth session it
 * belongs to and the username. It travels between brothers as a SynchronizedResource tagged with
 * an instance id, and getCompanyId reads through to the session id.
 */
package cz.talretro.net.server.brotherdiscovery;

import cz.talretro.net.connector.AuthSessionId;
import cz.talretro.net.connector.CompanySessionId;

import java.io.Serializable;

public class CompanySessionInfo
    extends SynchronizedResource
    implements Serializable
{
    private static final long serialVersionUID = 2306473907926364005L;

    private final CompanySessionId companySessionId;

    private final AuthSessionId authSessionId;

    private final String username;

    /**
     * Protected, so only this package or subclasses create instances.
     */
    protected CompanySessionInfo(String instanceId, CompanySessionId companySessionId,
        AuthSessionId authSessionId, String username)
    {
        super(instanceId);
        this.companySessionId = companySessionId;
        this.authSessionId = authSessionId;
        this.username = username;
    }

    public CompanySessionId getCompanySessionId()
    {
        return companySessionId;
    }

    public AuthSessionId getAuthSessionId()
    {
        return authSessionId;
    }

    public String getUsername()
    {
        return username;
    }

    public String getCompanyId()
    {
        // Throws NullPointerException if the object was built with a null companySessionId.
        return companySessionId.getCompanyId();
    }

}
