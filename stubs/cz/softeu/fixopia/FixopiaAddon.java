/*
 * Stand-in for the maker's fixopia error-report library (not served by any registry): adds the
 * application's own values to every error report. Addons are found with java.util.ServiceLoader.
 */
package cz.softeu.fixopia;

public interface FixopiaAddon {

	FixopiaArgs getMap(FixopiaArgs fixopiaArgs);
}
