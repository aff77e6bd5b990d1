package cz.talretro.api;

import cz.talretro.net.server.cloud.InstanceRegistry;

/**
 * Force instance and company for current thread.
 * 
 * Always use try-finaly block for protect thread from leaking.
 * 
 * === Usage
 * 
 * <code>
 *   try {
 *      CurrentInstanceCompanyKeys.set(instanceId, companyId);
 *      // use database
 *   } finally {
 *     try {
 *      // clean
 *      CurrentInstanceCompanyKeys.remove();
 *     } catch (RuntimeException e) {
 *      // log it
 *     }
 *   }      
 * </code>
 */
public class CurrentInstanceCompanyKeys {

	/**
	 * Set instance Id and company Id.
	 * 
	 * 
	 * @param instanceCompanyKeys
	 *            instance and company ids
	 */
	public static void set(InstanceCompanyKeys instanceCompanyKeys) {
		set(instanceCompanyKeys.getInstanceId(),
				instanceCompanyKeys.getCompanyId());
	}

	/**
	 * Set instance Id and company Id.
	 * 
	 * @param instanceId
	 *            instanceId
	 * @param companyId
	 *            companyId
	 */
	public static void set(String instanceId, String companyId) {
		InstanceRegistry.FORCE_INSTANCE.set(instanceId);
		CurrentCompanyKeyThreadLocal.set(companyId);
	}

	/**
	 * Remove instance Id and company Id.
	 */
	public static void remove() {
		InstanceRegistry.FORCE_INSTANCE.remove();
		CurrentCompanyKeyThreadLocal.remove();
	}

}
