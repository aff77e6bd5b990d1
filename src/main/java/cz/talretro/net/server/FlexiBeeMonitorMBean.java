/*
 * Management interface for FlexiBeeMonitor. Under the JMX standard MBean naming rule, its getters
 * appear as read-only attributes and its find and dispose methods as operations; e.g.
 * getIsKernelStarted shows as attribute IsKernelStarted.
 */
package cz.talretro.net.server;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public interface FlexiBeeMonitorMBean {

	String getVersion();
	
    Date getStartupTime();

    boolean getIsKernelStarted();

    long getBytesIn();

    long getBytesOut();

    Collection<String> getCompanies();

    byte[] getCertificate();

    Collection<String> getUsers();

    Map<String, Set<String>> getLoadedUsers();
    
    Set<String> getLoadedCompanies();

	long getTakenLicenses();
	
	boolean getIsWarrantyExpired();

	Set<String> getLoadedLicenseIds();
	
	Map<String, String> findAllCompanies();
	
	Map<String, String> findAllUsers();

	void disposeCompanyContextForCompany(String instanceId, String companyId);

	void disposeUserContextForCompanyAndUser(String instanceId, String companyId, String username);
}
