/*
 * Collects the per-company and per-user outcomes of deleting an instance into one JAXB root
 * element. The two-argument constructor seeds the list with company results, and addUsersResults
 * appends user results later. isSuccess walks the combined list on each call, so results added
 * afterwards still count.
 */
package cz.talretro.net.server.services.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Outcome of deleting an instance: one result per company and per user. The deletion succeeded
 * only when every single result did.
 */
@XmlRootElement(name = "instanceDelete")
@XmlType(propOrder = { "instanceId", "success", "results" })
public class InstanceDeleteResult {

	private String instanceId;
	private List<DeleteResult> results = new ArrayList<>();

	public InstanceDeleteResult() {
		// JAXB
	}

	public InstanceDeleteResult(String instanceId, Collection<? extends DeleteResult> companiesResults) {
		this.instanceId = instanceId;
		this.results.addAll(companiesResults);
	}

	public void addUsersResults(Collection<? extends DeleteResult> usersResults) {
		this.results.addAll(usersResults);
	}

	@XmlElement
	public String getInstanceId() {
		return instanceId;
	}

	@XmlElement
	public boolean isSuccess() {
		// An empty list gives true, because the loop never runs.
		for (DeleteResult result : results) {
			if (!result.isSuccess()) {
				return false;
			}
		}
		return true;
	}

	@XmlElementWrapper(name = "results")
	@XmlElement(name = "result")
	public List<DeleteResult> getResults() {
		return results;
	}

}
