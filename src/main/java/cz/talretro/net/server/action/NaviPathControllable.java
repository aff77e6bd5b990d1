/*
 * Lets a resource decide whether it should be added to the navigation path.
 */
package cz.talretro.net.server.action;

public interface NaviPathControllable {
	boolean shouldAddToNaviPath();
}
