/*
 * Carries a pool's id and requested changes from the PUT query parameters into
 * DbServerPools.update.
 */
package cz.talretro.net.server.services.cloud;

import java.util.Set;

public class DbServerPoolUpdate {
    public String id;
    public String setMaster;
    public Set<String> addSlaves;
    public Integer setPrecreateCount;
}
