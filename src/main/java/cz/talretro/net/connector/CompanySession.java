/*
 * Holds a company session id and a read-only flag, both final and set only in the constructor, so
 * the value a client receives never changes; being Serializable lets it travel over mini-RMI.
 */
package cz.talretro.net.connector;

import java.io.Serializable;

/**
 * A client's session in one company, as given out by acquireSession.
 */
public class CompanySession implements Serializable {
	private static final long serialVersionUID = 1L;

	private final CompanySessionId companySessionId;
	private final boolean readOnly;

	public CompanySession(CompanySessionId companySessionId, boolean readOnly) {
		this.companySessionId = companySessionId;
		this.readOnly = readOnly;
	}

	public CompanySessionId getCompanySessionId() {
		return companySessionId;
	}

	public boolean isReadOnly() {
		return readOnly;
	}
}
