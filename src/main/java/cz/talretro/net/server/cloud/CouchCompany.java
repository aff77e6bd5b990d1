package cz.talretro.net.server.cloud;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import cz.talretro.vo.DatabaseInfo;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Company document "instance@company#dbNazev". The users with access to the company are kept in
 * the document itself, keyed by username.
 */
public class CouchCompany extends ConventionDocument {

	private static final long serialVersionUID = 5247105617427530581L;

	static final String TYPE = "company";
	static final String ID_PART = TYPE + "#";

	private String nazev;
	private String skupina;
	private String stav;
	private String dbHost;
	private String stickZone;
	private boolean autostart;
	private boolean show;
	private boolean watchingChanges;
	private Date created;
	private Map<String, CouchCompanyAccess> hasAccess = new LinkedHashMap<>();

	/**
	 * The database name is the app id of the document, it has no field of its own.
	 */
	@JsonIgnore
	public String getDbNazev() {
		return getAppId();
	}

	/**
	 * A company whose state is DELETING is being removed.
	 */
	@JsonIgnore
	public boolean isDeleting() {
		return DatabaseInfo.DB_STAV.DELETING.name().equals(stav);
	}

	@JsonProperty("nazev")
	public String getNazev() {
		return nazev;
	}

	@JsonProperty("nazev")
	public void setNazev(String nazev) {
		this.nazev = nazev;
	}

	@JsonProperty("skupina")
	public String getSkupina() {
		return skupina;
	}

	@JsonProperty("skupina")
	public void setSkupina(String skupina) {
		this.skupina = skupina;
	}

	@JsonProperty("stav")
	public String getStav() {
		return stav;
	}

	@JsonProperty("stav")
	public void setStav(String stav) {
		this.stav = stav;
	}

	@JsonProperty("db_host")
	public String getDbHost() {
		return dbHost;
	}

	@JsonProperty("db_host")
	public void setDbHost(String dbHost) {
		this.dbHost = dbHost;
	}

	@JsonProperty("stick_zone")
	public String getStickZone() {
		return stickZone;
	}

	@JsonProperty("stick_zone")
	public void setStickZone(String stickZone) {
		this.stickZone = stickZone;
	}

	@JsonProperty("autostart")
	public boolean isAutostart() {
		return autostart;
	}

	@JsonProperty("autostart")
	public void setAutostart(boolean autostart) {
		this.autostart = autostart;
	}

	@JsonProperty("show")
	public boolean isShow() {
		return show;
	}

	@JsonProperty("show")
	public void setShow(boolean show) {
		this.show = show;
	}

	@JsonProperty("watching_changes")
	public boolean isWatchingChanges() {
		return watchingChanges;
	}

	@JsonProperty("watching_changes")
	public void setWatchingChanges(boolean watchingChanges) {
		this.watchingChanges = watchingChanges;
	}

	@JsonProperty("created")
	public Date getCreated() {
		return created;
	}

	@JsonProperty("created")
	public void setCreated(Date created) {
		this.created = created;
	}

	/**
	 * The live map of the document: changes to it are saved with the document.
	 */
	@JsonProperty("has_access")
	public Map<String, CouchCompanyAccess> getHasAccess() {
		return hasAccess;
	}

	@JsonProperty("has_access")
	public void setHasAccess(Map<String, CouchCompanyAccess> hasAccess) {
		this.hasAccess = hasAccess != null ? hasAccess : new LinkedHashMap<>();
	}
}
