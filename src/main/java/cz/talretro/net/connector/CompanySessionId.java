/*
 * Identifies one session by two strings, company id and session id, and compares by both: equals
 * and hashCode use null-tolerant Objects helpers, so two ids with the same pair can stand in for
 * each other as map or set keys.
 */
package cz.talretro.net.connector;

import java.io.Serializable;
import java.util.Objects;

/**
 * Id of one client session in one company (database), given out by acquireSession.
 */
public final class CompanySessionId implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Stands for connections that came without a company session.
	 */
	public static final CompanySessionId EMPTY = new CompanySessionId("", "");

	private final String sessionId;
	private final String companyId;

	public CompanySessionId(String sessionId, String companyId) {
		this.sessionId = sessionId;
		this.companyId = companyId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getCompanyId() {
		return companyId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CompanySessionId)) {
			return false;
		}
		CompanySessionId other = (CompanySessionId) obj;
		return Objects.equals(sessionId, other.sessionId) && Objects.equals(companyId, other.companyId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(sessionId, companyId);
	}

	@Override
	public String toString() {
		// Company first, then session: companyId "c1" with sessionId "s9" prints "c1/s9".
		return companyId + "/" + sessionId;
	}
}
