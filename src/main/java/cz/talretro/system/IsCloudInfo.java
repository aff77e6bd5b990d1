package cz.talretro.system;

/**
 * Tells whether the server runs in the cloud mode.
 */
public interface IsCloudInfo {

	boolean isCloud();
}
