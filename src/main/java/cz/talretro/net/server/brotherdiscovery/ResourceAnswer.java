/*
 * Reply of getChanges: the changed resources plus the version to request next.
 */
package cz.talretro.net.server.brotherdiscovery;

import java.io.Serializable;
import java.util.Collection;

public class ResourceAnswer
    implements Serializable
{

    public Collection<SynchronizedResource> resources;

    public long lastVersion;

}
