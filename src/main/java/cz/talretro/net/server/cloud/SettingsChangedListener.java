/*
 * Callback carrying the instance id and the name of the changed setting variable.
 */
package cz.talretro.net.server.cloud;

public interface SettingsChangedListener {

	void onSettingsChanged(String instance, String variableName);

}
