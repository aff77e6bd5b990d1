package cz.talretro.api;


/**
 * Catalogue of the actions that have their own permissions (form id) in a company, next to the
 * evidences. The code names no such action yet.
 */
public enum ActionEvidenceType {
	;

	private final String path;

	private ActionEvidenceType(String path) {
		this.path = path;
	}

	/**
	 * @return path of the action, used as the tag of its permissions
	 */
	public String getPath() {
		return path;
	}
}
