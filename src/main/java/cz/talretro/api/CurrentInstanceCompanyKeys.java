package cz.talretro.api;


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
		setInstanceId(instanceId);
		CurrentCompanyKeyThreadLocal.set(companyId);
	}

	/**
	 * Remove instance Id and company Id.
	 */
	public static void remove() {
		removeInstanceId();
		CurrentCompanyKeyThreadLocal.remove();
	}

	/**
	 * Instance forced for the current thread (read by the cloud instance registry before the
	 * request address).
	 */
	private static final ThreadLocal<String> INSTANCE_ID = new ThreadLocal<String>();

	/**
	 * @param instanceId null removes the instance
	 */
	public static void setInstanceId(String instanceId) {
		if (instanceId == null) {
			INSTANCE_ID.remove();
		} else {
			INSTANCE_ID.set(instanceId);
		}
	}

	public static String getInstanceId() {
		return INSTANCE_ID.get();
	}

	public static void removeInstanceId() {
		INSTANCE_ID.remove();
	}

	/**
	 * @param companyId null removes the company
	 */
	public static void setCompanyId(String companyId) {
		CurrentCompanyKeyThreadLocal.set(companyId);
	}

	public static String getCompanyId() {
		return CurrentCompanyKeyThreadLocal.get();
	}

	public static void removeCompanyId() {
		CurrentCompanyKeyThreadLocal.remove();
	}

	public static void setAll(String instanceId, String companyId) {
		set(instanceId, companyId);
	}

	public static void setAll(InstanceCompanyKeys instanceCompanyKeys) {
		set(instanceCompanyKeys);
	}

	public static void removeAll() {
		remove();
	}

	/**
	 * Clears both keys at the end of a request.
	 */
	public static void clearAll() {
		remove();
	}

}
