/*
 * Jackson-mapped login record that keeps the first login date, plus the date and address of the
 * last success and of the last failure. Its documents use the ID_PART prefix "lastLogin#".
 * getJmeno hands back getAppId from ConventionDocument and is kept out of the JSON by JsonIgnore,
 * while the setters carry the snake_case JSON names.
 */
package cz.talretro.net.server.cloud;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.InetAddress;
import java.util.Date;

public class CouchLastLogin extends ConventionDocument {
	static final String ID_PART = "lastLogin#";

	private Date firstLoginDate;
	private Date lastSuccessDate;
	private Date lastFailDate;

	private InetAddress lastSuccessAddr;
	private InetAddress lastFailAddr;

	@JsonIgnore
	public String getJmeno() {
		return this.getAppId();
	}

	public Date getFirstLoginDate() {
		return firstLoginDate;
	}

	@JsonProperty("first_login_date")
	public void setFirstLoginDate(Date firstLoginDate) {
		this.firstLoginDate = firstLoginDate;
	}

	public Date getLastSuccessDate() {
		return lastSuccessDate;
	}

	@JsonProperty("last_success_date")
	public void setLastSuccessDate(Date lastSuccessDate) {
		this.lastSuccessDate = lastSuccessDate;
	}

	public Date getLastFailDate() {
		return lastFailDate;
	}

	@JsonProperty("last_fail_date")
	public void setLastFailDate(Date lastFailDate) {
		this.lastFailDate = lastFailDate;
	}

	public InetAddress getLastSuccessAddr() {
		return lastSuccessAddr;
	}

	@JsonProperty("last_success_addr")
	public void setLastSuccessAddr(InetAddress lastSuccessAddr) {
		this.lastSuccessAddr = lastSuccessAddr;
	}

	public InetAddress getLastFailAddr() {
		return lastFailAddr;
	}

	@JsonProperty("last_fail_addr")
	public void setLastFailAddr(InetAddress lastFailAddr) {
		this.lastFailAddr = lastFailAddr;
	}
}
