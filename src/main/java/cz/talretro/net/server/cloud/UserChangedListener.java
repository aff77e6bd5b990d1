/*
 * Callback for a user change in an instance and company; the flag marks a deletion.
 */
package cz.talretro.net.server.cloud;

public interface UserChangedListener {

	void onUserChanged(String instance, String company, boolean deleted);

}
