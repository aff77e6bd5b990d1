/*
 * Management interface for the operations of UsersCompaniesMonitor. Lookups take explicit instance
 * and company ids instead of relying on the current keys.
 */
package cz.talretro.net.server.cloud;

import java.util.Map;
import java.util.Set;

public interface UsersCompaniesMonitorMBean {

	Set<String> getLoadedLicenseIds();

	Set<String> getLoadedCompanies();

	Map<String, Set<String>> getLoadedUsers();

	/**
	 * Returns the matching instance ids with no defined order.
	 */
	Set<String> findAllInstancesBySubstring(String substring);

	Map<String, String> findAllCompaniesForInstance(String instance);

	Map<String, String> findAllUsersForInstance(String instance);

	/**
	 * Returns the resolved server as "host:port".
	 */
	String findDbServerForInstanceAndCompany(String instance, String company);

	/**
	 * Force eviction of company context.
	 */
	void disposeCompanyContextForInstanceAndCompany(String instance, String company);

	/**
	 * Force eviction of user context.
	 */
	void disposeUserContextForInstanceAndCompanyAndUser(String instance, String company, String user);

}
