/*
 * Exposes an instance id and company id pair through getters.
 */
package cz.talretro.api;

public interface InstanceCompanyKeys {
	String getInstanceId();

	String getCompanyId();
}
