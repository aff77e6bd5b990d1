/*
 * Callback that receives a name each time an app server pool changes.
 */
package cz.talretro.net.server.cloud;

public interface AppServerPoolChangedListener {
    void onAppServerPoolChanged(String instanceName);

}
