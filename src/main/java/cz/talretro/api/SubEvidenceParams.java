package cz.talretro.api;


/**
 * Identifies a sub-evidence (e.g. items of a document) of a parent record.
 */
public class SubEvidenceParams {

	private final Object parent;
	private final int parentFormId;
	private final String name;
	private final String filter;

	/**
	 * @param parent the parent record
	 * @param parentFormId form id of the parent evidence
	 * @param name name (path) of the sub-evidence
	 * @param filter filter of the sub-evidence records, null for all
	 */
	public SubEvidenceParams(Object parent, int parentFormId, String name, String filter) {
		this.parent = parent;
		this.parentFormId = parentFormId;
		this.name = name;
		this.filter = filter;
	}

	public Object getParent() {
		return parent;
	}

	public int getParentFormId() {
		return parentFormId;
	}

	public String getName() {
		return name;
	}

	public String getFilter() {
		return filter;
	}
}
