/*
 * Package-private contract for pools, exposing only their string id.
 */
package cz.talretro.net.server.services.cloud;

interface PoolInfo {
    public String getId();
}
