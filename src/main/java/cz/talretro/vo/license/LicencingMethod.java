package cz.talretro.vo.license;

/**
 * How a licence limits the use of the application.
 */
public enum LicencingMethod {
	/** By the number of concurrently connected readers and writers. */
	CONCURRENT_USERS,
	/** By the number of named users. */
	NAMED_USERS
}
