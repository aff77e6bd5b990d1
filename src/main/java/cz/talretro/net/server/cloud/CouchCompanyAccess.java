/*
 * One user's access entry, a Jackson bean whose properties use snake_case names such as
 * connection_type and whose reading skips unknown keys.
 */
package cz.talretro.net.server.cloud;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import cz.talretro.api.ConnectionType;

import java.io.Serializable;
import java.util.Date;

/**
 * Access of one user to a company, stored inside the company document.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CouchCompanyAccess implements Serializable {

	private static final long serialVersionUID = -2618355196440437512L;

	/**
	 * A primitive, so a missing admin key reads as false rather than null.
	 */
	private boolean admin;
	private ConnectionType connectionType;
	/**
	 * A java.util.Date whose JSON form is set by the ObjectMapper in use, not by this class.
	 */
	private Date created;

	@JsonProperty("admin")
	public boolean isAdmin() {
		return admin;
	}

	@JsonProperty("admin")
	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	@JsonProperty("connection_type")
	public ConnectionType getConnectionType() {
		return connectionType;
	}

	@JsonProperty("connection_type")
	public void setConnectionType(ConnectionType connectionType) {
		this.connectionType = connectionType;
	}

	@JsonProperty("created")
	public Date getCreated() {
		return created;
	}

	@JsonProperty("created")
	public void setCreated(Date created) {
		this.created = created;
	}
}
