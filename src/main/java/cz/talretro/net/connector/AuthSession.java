package cz.talretro.net.connector;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Another authentication session of the same user, shown to the desktop client.
 */
public class AuthSession implements Serializable {
	private static final long serialVersionUID = 1L;

	private final AuthSessionId authSessionId;
	private final ClientType clientType;
	private final Date createDate;
	private final Set<String> addresses;

	public AuthSession(AuthSessionId authSessionId, ClientType clientType, Date createDate, Set<String> addresses) {
		this.authSessionId = authSessionId;
		this.clientType = clientType;
		this.createDate = createDate;
		// copied, so that the registry's live set is not serialised
		this.addresses = addresses == null ? new LinkedHashSet<>() : new LinkedHashSet<>(addresses);
	}

	public AuthSessionId getAuthSessionId() {
		return authSessionId;
	}

	public ClientType getClientType() {
		return clientType;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public Set<String> getAddresses() {
		return addresses;
	}
}
