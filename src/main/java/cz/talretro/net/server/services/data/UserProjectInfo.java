/*
 * Snapshot of one user's open company on a named node. The values are copied once from the company
 * context, user context and project helper, and are then only read through the getters. The
 * null-tolerant compareTo lets lists of these be sorted by company, then user, then node.
 */
package cz.talretro.net.server.services.data;

import cz.talretro.api.CompanyContext;
import cz.talretro.api.ProjectHelper;
import cz.talretro.api.UserContext;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;

/**
 * A company opened by a user on a cluster node. Serializable, because brothers send it over the
 * cluster RMI.
 */
public class UserProjectInfo implements Serializable, Comparable<UserProjectInfo> {

	private static final long serialVersionUID = 1L;

	private String node;
	private String instanceId;
	private String companyId;
	private String username;
	private String lang;
	private Date lastUsed;
	private boolean podvojUcto;
	private boolean danEvid;

	public UserProjectInfo() {
		// JAXB
	}

	/**
	 * Later changes to the contexts are not reflected here. The user context must return a
	 * non-null user, because its username is read directly.
	 */
	public UserProjectInfo(String node, CompanyContext companyContext, UserContext userContext, ProjectHelper projectHelper) {
		this.node = node;
		this.instanceId = companyContext.getInstanceId();
		this.companyId = companyContext.getCompanyId();
		this.username = userContext.getUser().getUsername();
		this.lang = userContext.getLangCode();
		this.lastUsed = userContext.getLastUsed();
		this.podvojUcto = projectHelper.isPodvojUcto();
		this.danEvid = projectHelper.isDanEvid();
	}

	@XmlElement
	public String getNode() {
		return node;
	}

	@XmlElement
	public String getInstanceId() {
		return instanceId;
	}

	@XmlElement
	public String getCompanyId() {
		return companyId;
	}

	@XmlElement
	public String getUsername() {
		return username;
	}

	@XmlElement
	public String getLang() {
		return lang;
	}

	@XmlElement
	public Date getLastUsed() {
		return lastUsed;
	}

	@XmlElement
	public boolean isPodvojUcto() {
		return podvojUcto;
	}

	@XmlElement
	public boolean isDanEvid() {
		return danEvid;
	}

	/**
	 * Ordered by company, then user, then node.
	 */
	@Override
	public int compareTo(UserProjectInfo o) {
		int result = compare(companyId, o.companyId);
		if (result == 0) {
			result = compare(username, o.username);
		}
		if (result == 0) {
			result = compare(node, o.node);
		}
		return result;
	}

	/**
	 * Null sorts before any string, and two nulls are equal. For example, null vs "a" gives -1 and
	 * "a" vs null gives 1; otherwise String.compareTo decides.
	 */
	private static int compare(String a, String b) {
		if (a == null) {
			return b == null ? 0 : -1;
		}
		return b == null ? 1 : a.compareTo(b);
	}
}
