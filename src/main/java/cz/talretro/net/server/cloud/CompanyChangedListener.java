/*
 * Callback receiving the instance and the company whose data changed.
 */
package cz.talretro.net.server.cloud;

public interface CompanyChangedListener {
	void onCompanyChanged(String instance, String company);
}
