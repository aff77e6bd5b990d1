package cz.talretro.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A company as recorded in the central database (table csfirma).
 */
@XmlRootElement(name = "company")
@XmlAccessorType(XmlAccessType.FIELD)
public class DatabaseInfo implements WebDavObj, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * State of a company; stored by name in csfirma.stav.
	 */
	public enum DB_STAV {
		/** The database is being created. */
		ESTABLISHING,
		/** Ready for use. */
		ESTABLISHED,
		/** Closed for maintenance (restore, move, upgrade). */
		MAINTENANCE,
		/** Being deleted. */
		DELETING
	}

	private int id;
	@XmlTransient
	private String recordId;
	@XmlTransient
	private String dbHost;
	private String dbNazev;
	private String nazev;
	private boolean show;
	private Date createDt;
	@XmlTransient
	private Date lastDt;
	@XmlTransient
	private boolean autostart;
	private OpaqueId licenseGroup;
	@XmlElement(name = "stav")
	private DB_STAV stavEnum;
	private boolean watchingChanges;
	@XmlTransient
	private Set<String> hasAccess = new LinkedHashSet<>();
	@XmlTransient
	private String countryCode;
	private Long size;
	@XmlTransient
	private String stickZone;

	public DatabaseInfo() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Identifies this very record, so a company deleted and created again under the same dbNazev
	 * can be told apart.
	 */
	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public String getDbHost() {
		return dbHost;
	}

	public void setDbHost(String dbHost) {
		this.dbHost = dbHost;
	}

	public String getDbNazev() {
		return dbNazev;
	}

	public void setDbNazev(String dbNazev) {
		this.dbNazev = dbNazev;
	}

	@Override
	public String getNazev() {
		return nazev;
	}

	public void setNazev(String nazev) {
		this.nazev = nazev;
	}

	/** The company identifier used in URLs, i.e. the database name. */
	@Override
	public String getKod() {
		return dbNazev;
	}

	@Override
	public Date getLastUpdate() {
		return lastDt;
	}

	public boolean getShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	public Date getCreateDt() {
		return createDt;
	}

	public void setCreateDt(Date createDt) {
		this.createDt = createDt;
	}

	public void setLastDt(Date lastDt) {
		this.lastDt = lastDt;
	}

	public boolean getAutostart() {
		return autostart;
	}

	public void setAutostart(boolean autostart) {
		this.autostart = autostart;
	}

	public OpaqueId getLicenseGroup() {
		return licenseGroup;
	}

	public void setLicenseGroup(OpaqueId licenseGroup) {
		this.licenseGroup = licenseGroup;
	}

	public DB_STAV getStavEnum() {
		return stavEnum;
	}

	public void setStavEnum(DB_STAV stavEnum) {
		this.stavEnum = stavEnum;
	}

	/** The state's name as stored in csfirma.stav, or null when unset. */
	public String getStav() {
		return stavEnum == null ? null : stavEnum.name();
	}

	public boolean isEstablished() {
		return stavEnum == DB_STAV.ESTABLISHED;
	}

	public boolean isDeleting() {
		return stavEnum == DB_STAV.DELETING;
	}

	public boolean isWatchingChanges() {
		return watchingChanges;
	}

	public void setWatchingChanges(boolean watchingChanges) {
		this.watchingChanges = watchingChanges;
	}

	/** Login names of the users with an access row for this company. */
	public Set<String> getHasAccess() {
		return hasAccess;
	}

	public void setHasAccess(Set<String> hasAccess) {
		this.hasAccess = hasAccess;
	}

	/** Country of the company's legislation, known while the company is being created. */
	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	/** Size of the company database in bytes, when it was measured. */
	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	/** Cloud zone the company's database is bound to. */
	public void setStickZone(String stickZone) {
		this.stickZone = stickZone;
	}

	@Override
	public String toString() {
		return "DatabaseInfo[" + dbNazev + ", " + stavEnum + "]";
	}
}
