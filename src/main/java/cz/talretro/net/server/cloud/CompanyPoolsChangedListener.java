/*
 * Callback receiving the instance and the company whose pool assignment changed.
 */
package cz.talretro.net.server.cloud;

public interface CompanyPoolsChangedListener {
	void onCompanyPoolsChanged(String instance, String company);
}
