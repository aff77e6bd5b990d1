/*
 * Gives templates a minimal action-helper shape backed only by an evidence resource: name and
 * company come from the resource, and every developer-documentation getter returns an empty
 * collection or map.
 */
package cz.talretro.net.server.action;

import cz.talretro.api.PropertyDescriptor;
import cz.talretro.net.server.services.AbstractEvidenceResource;
import cz.talretro.service.WSAccessDeniedException;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

public class FakeRAH {

	public FakeRAH(AbstractEvidenceResource evidenceResource) {
		this.evidenceResource = evidenceResource;
	}

	private final AbstractEvidenceResource evidenceResource;

	public String getName() throws WSAccessDeniedException {
		return evidenceResource.getName();
	}

	public String getCompanyId() {
		return evidenceResource.getCompanyId();
	}

	/**
	 * Builds the path /c/{companyId}/{evidenceType} with buildFromEncoded, so the company id and
	 * evidence name are inserted as already-encoded text and not escaped again.
	 */
	public URI getGoBackURI() {
		return UriBuilder.fromPath("/c/{companyId}/{evidenceType}").buildFromEncoded(evidenceResource.getCompanyId(), evidenceResource.getEvidenceName());
	}

	public java.util.Collection<PropertyDescriptor> getDevDocItems() {
		return DEV_DOC_ITEMS;
	}

	public Map<String, PropertyDescriptor> getDevDocItemsMap() {
		return DEV_DOC_ITEMS_MAP;
	}

	public java.util.Collection<PropertyDescriptor> getDevDocItemsForHtml() {
		return DEV_DOC_ITEMS;
	}

	public Map<String, PropertyDescriptor> getDevDocItemsForHtmlMap() {
		return DEV_DOC_ITEMS_MAP;
	}

	/**
	 * Shared immutable empties; both the plain and the HTML variants hand out these same
	 * instances, so callers cannot add to them.
	 */
	private static final Collection<PropertyDescriptor> DEV_DOC_ITEMS = Collections.emptyList();

	private static final Map<String, PropertyDescriptor> DEV_DOC_ITEMS_MAP = Collections.emptyMap();
}
