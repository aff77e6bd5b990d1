package cz.talretro.vo;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A licence group (table csskupina). A group without id is not stored yet.
 */
@XmlRootElement(name = "group")
@XmlAccessorType(XmlAccessType.FIELD)
public class GroupInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private OpaqueId id;
	private String nazev;
	private boolean isDefault;

	public GroupInfo() {
	}

	public OpaqueId getId() {
		return id;
	}

	public void setId(OpaqueId id) {
		this.id = id;
	}

	public String getNazev() {
		return nazev;
	}

	public void setNazev(String nazev) {
		this.nazev = nazev;
	}

	/** Whether this is the default group, whose members see the companies of all groups. */
	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	/** Stored groups are equal when their ids are; a group without id equals only itself. */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		return o instanceof GroupInfo && id != null && id.equals(((GroupInfo) o).id);
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : System.identityHashCode(this);
	}

	@Override
	public String toString() {
		return "GroupInfo[" + id + ", " + nazev + "]";
	}
}
