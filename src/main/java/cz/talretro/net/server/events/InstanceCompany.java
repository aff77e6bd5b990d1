/*
 * Immutable pair of an instance id and a company id with value equality, so two objects built from
 * the same ids find the same map entry. toString gives the joined text key.
 */
package cz.talretro.net.server.events;

import cz.talretro.api.InstanceCompanyKeys;

import java.util.Objects;

/**
 * A company of an instance, usable as a map key.
 */
public final class InstanceCompany implements InstanceCompanyKeys {

	private final String instanceId;
	private final String companyId;

	public InstanceCompany(String instanceId, String companyId) {
		this.instanceId = instanceId;
		this.companyId = companyId;
	}

	@Override
	public String getInstanceId() {
		return instanceId;
	}

	@Override
	public String getCompanyId() {
		return companyId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Because the class is final, instanceof lets in no subclass; a null obj also yields
		// false.
		if (!(obj instanceof InstanceCompany)) {
			return false;
		}
		InstanceCompany other = (InstanceCompany) obj;
		return Objects.equals(instanceId, other.instanceId) && Objects.equals(companyId, other.companyId);
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts null ids, in line with the Objects.equals null handling in equals.
		return Objects.hash(instanceId, companyId);
	}

	/**
	 * Same form as the company keys elsewhere: "instance$company".
	 */
	@Override
	public String toString() {
		return instanceId + '$' + companyId;
	}
}
