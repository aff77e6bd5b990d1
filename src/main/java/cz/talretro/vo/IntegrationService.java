package cz.talretro.vo;

import java.io.Serializable;
import java.util.Objects;

/**
 * An external service this instance is registered with, named by its code (csintegration.service).
 */
public final class IntegrationService implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String code;

	private IntegrationService(String code) {
		this.code = code;
	}

	/**
	 * @throws IllegalArgumentException for a null or blank code
	 */
	public static IntegrationService fromCode(String code) {
		if (code == null || code.isBlank()) {
			throw new IllegalArgumentException("Integration service code must not be empty");
		}
		return new IntegrationService(code.trim());
	}

	public String getCode() {
		return code;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IntegrationService && code.equals(((IntegrationService) o).code);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(code);
	}

	@Override
	public String toString() {
		return code;
	}
}
