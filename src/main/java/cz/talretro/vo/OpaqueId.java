package cz.talretro.vo;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Identifier whose form depends on the central store: a sequence number in PostgreSQL, a
 * document id in CouchDB. It is kept as text; {@link #intValue()} is for the numeric store only.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public final class OpaqueId implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlValue
	private String value;

	/** For JAXB only. */
	OpaqueId() {
	}

	public OpaqueId(int value) {
		this.value = Integer.toString(value);
	}

	public OpaqueId(String value) {
		this.value = Objects.requireNonNull(value, "value");
	}

	/**
	 * Returns null for null or blank text, otherwise the trimmed id.
	 */
	@JsonCreator
	public static OpaqueId fromString(String value) {
		if (value == null || value.isBlank()) {
			return null;
		}
		return new OpaqueId(value.trim());
	}

	/**
	 * @throws NumberFormatException when the id is not numeric
	 */
	public int intValue() {
		return Integer.parseInt(value);
	}

	@JsonValue
	public String stringValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof OpaqueId && Objects.equals(value, ((OpaqueId) o).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return value;
	}
}
