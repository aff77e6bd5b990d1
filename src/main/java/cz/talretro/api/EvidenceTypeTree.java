package cz.talretro.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Evidence with its nested evidences as exported or imported in one document (e.g. an invoice
 * with its items).
 */
public class EvidenceTypeTree {

	private final String identifier;
	private final EvidenceType root;
	private final List<EvidenceTypeTree> children;

	/**
	 * @param identifier element name of the evidence in the document
	 */
	public EvidenceTypeTree(String identifier, EvidenceType root, List<EvidenceTypeTree> children) {
		this.identifier = identifier;
		this.root = root;
		this.children = children == null ? new ArrayList<EvidenceTypeTree>() : children;
	}

	public String getIdentifier() {
		return identifier;
	}

	public EvidenceType getRoot() {
		return root;
	}

	public List<EvidenceTypeTree> getChildren() {
		return children;
	}
}
