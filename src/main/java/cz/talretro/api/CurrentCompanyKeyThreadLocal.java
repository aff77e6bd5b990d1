package cz.talretro.api;


/**
 * Company forced for the current thread.
 */
public final class CurrentCompanyKeyThreadLocal {

	private static final ThreadLocal<String> COMPANY_ID = new ThreadLocal<String>();

	private CurrentCompanyKeyThreadLocal() {
	}

	/**
	 * @param companyId null removes the value
	 */
	public static void set(String companyId) {
		if (companyId == null) {
			COMPANY_ID.remove();
		} else {
			COMPANY_ID.set(companyId);
		}
	}

	public static String get() {
		return COMPANY_ID.get();
	}

	public static void remove() {
		COMPANY_ID.remove();
	}
}
