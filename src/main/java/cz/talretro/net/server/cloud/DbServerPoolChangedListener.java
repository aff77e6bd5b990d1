/*
 * Callback that receives the id of a database server pool that changed.
 */
package cz.talretro.net.server.cloud;

public interface DbServerPoolChangedListener {
    void onDbServerPoolChanged(String dbServerPoolId);
}
