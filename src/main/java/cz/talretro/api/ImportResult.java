package cz.talretro.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of importing (creating, updating or deleting) one record.
 */
public class ImportResult {

	private static final String CODE_PREFIX = "code:";

	private Integer id;
	private String kod;
	private String ref;
	private List<ImportResultMessage> errors;
	private List<ImportResultMessage> warnings;
	private List<ImportResultMessage> infos;

	public ImportResult() {
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getKod() {
		return kod;
	}

	public void setKod(String kod) {
		this.kod = kod;
	}

	/**
	 * Sets the id when the identifier is numeric, otherwise the code ("code:" prefix removed).
	 */
	public void setIdOrKod(String idOrKod) {
		if (idOrKod == null) {
			return;
		}
		if (!idOrKod.isEmpty() && idOrKod.chars().allMatch(Character::isDigit)) {
			try {
				this.id = Integer.valueOf(idOrKod);
				return;
			} catch (NumberFormatException e) {
				// too big for an id, kept as a code
			}
		}
		this.kod = idOrKod.startsWith(CODE_PREFIX) ? idOrKod.substring(CODE_PREFIX.length()) : idOrKod;
	}

	/** @return URL of the record */
	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public List<ImportResultMessage> getErrors() {
		if (errors == null) {
			errors = new ArrayList<>();
		}
		return errors;
	}

	/** @return the errors, or null when none were added */
	public List<ImportResultMessage> getErrorsOrNull() {
		return errors;
	}

	public List<ImportResultMessage> getWarnings() {
		if (warnings == null) {
			warnings = new ArrayList<>();
		}
		return warnings;
	}

	/** @return the warnings, or null when none were added */
	public List<ImportResultMessage> getWarningsOrNull() {
		return warnings;
	}

	public List<ImportResultMessage> getInfos() {
		if (infos == null) {
			infos = new ArrayList<>();
		}
		return infos;
	}

	/** @return the infos, or null when none were added */
	public List<ImportResultMessage> getInfosOrNull() {
		return infos;
	}
}
