/*
 * Collects the data an edit form needs for one object: per-property values, validation messages,
 * property descriptors and the choices for relation fields. The constructor copies the first value
 * of each query parameter into prefilled values. The four-argument constructor also stores the
 * result of a failed save and the rejected input. getValue reads the rejected input first, then
 * the query values. Descriptors are loaded once from the RestActionHelper and cached, and the
 * inline-list and LokCis methods look properties up in that cached map. The inline-list and LokCis
 * methods then ask the evidence resource's company context for the data behind the property.
 */
package cz.talretro.net.server.action;

import cz.talretro.api.CompanyContext;
import cz.talretro.api.DataType;
import cz.talretro.api.EditInfo;
import cz.talretro.api.Evidence;
import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportResultMessage;
import cz.talretro.api.ListParameters;
import cz.talretro.api.LokCisDescriptor;
import cz.talretro.api.ParametersHolder;
import cz.talretro.api.PropertyDescriptor;
import cz.talretro.api.PropertyDescriptorDeveloper;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.WSIdable;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

public class EditHandler {
	/**
	 * Outcome of a previous import or save; its errors and warnings feed the message getters, and
	 * it stays null when the form is shown fresh.
	 */
	private ImportResult data;
	/**
	 * Values the user submitted that were rejected; getValue checks them before the prefilled
	 * query values.
	 */
	private MultivaluedMap<String, String> badValues;
	/**
	 * From query parameters
	 */
	private Map<String, String> prefilledValues;
	/**
	 * Lazy index of getProperties() by property name, in the collection's order; if two
	 * descriptors share a name, the later one wins.
	 */
	private Map<String, PropertyDescriptor> propsMap;
	private java.util.Collection<PropertyDescriptor> props;
	private EvidenceResource evidenceResource;
	private RestActionHelper restAction;
	private Object object;

	public EditHandler(RestActionHelper restAction, EvidenceResource evidenceResource, Object object, ImportResult data, MultivaluedMap<String, String> badValues) {
		this(restAction, evidenceResource, object);
		this.data = data;
		this.badValues = badValues;
	}

	public EditHandler(RestActionHelper restAction, EvidenceResource evidenceResource, Object object, ImportResult data) {
		this(restAction, evidenceResource, object);
		this.data = data;
	}

	/**
	 * Query parameters are copied only when present, so prefilledValues stays null for a bare URL;
	 * only the first value of a repeated parameter is kept.
	 */
	public EditHandler(RestActionHelper restAction, EvidenceResource evidenceResource, Object object) {
		this.evidenceResource = evidenceResource;
		this.restAction = restAction;
		this.object = object;
		MultivaluedMap<String, String> queryParams = restAction.uriInfo.getQueryParameters();
		if (!queryParams.isEmpty()) {
			prefilledValues = new HashMap<String, String>();
			for (String param : queryParams.keySet()) {
				prefilledValues.put(param, queryParams.getFirst(param));
			}
		}
	}

	/**
	 * Built on first call from getProperties(), so the first call may throw WSBusinessException
	 * and later calls return the same cached map.
	 */
	public Map<String, PropertyDescriptor> getPropertiesMap() throws WSBusinessException {
		if (propsMap == null) {
			propsMap = new LinkedHashMap<String, PropertyDescriptor>();
			for (PropertyDescriptor pd: getProperties()) {
				propsMap.put(pd.getPropertyName(), pd);
			}
		}
		return propsMap;
	}

	public java.util.Collection<PropertyDescriptor> getProperties() throws WSBusinessException {
		if (props == null) {
			// The helper's full info listing is cast unchecked to descriptors and cached; later
			// calls skip the helper.
			props = (java.util.Collection<PropertyDescriptor>) restAction.getItemsInternal(true, ListParameters.Info.full, null);
		}
		return props;
	}

	/**
	 * False when there is no data, when errors are null or when the error collection is empty.
	 */
	public boolean getHasError() {
		return (data != null && data.getErrorsOrNull() != null && !data.getErrors().isEmpty());
	}

	/**
	 * A rejected value wins over a query value even when it is empty, so an empty submission
	 * yields null rather than falling back to the prefilled value. The method returns null when
	 * neither source has the property.
	 */
	public String getValue(String propertyName) throws IOException {
		if (badValues != null && badValues.containsKey(propertyName)) {
			String value = badValues.getFirst(propertyName);
			if (value.isEmpty()) {
				value = null;
			}
			return value;
		}

		if (prefilledValues != null) {
			return prefilledValues.get(propertyName);
		}

		return null;
	}

	public Object getObject() {
		return object;
	}

	public URI getGoBackURI() {
		return restAction.getGoBackURI();
	}

	/**
	 * Matches messages whose target equals the property name ignoring case, and returns null
	 * instead of an empty collection when nothing matches.
	 */
	public java.util.Collection<ImportResultMessage> getWarningsFor(String propertyName) {
		if (data != null && data.getWarningsOrNull() != null && !data.getWarnings().isEmpty()) {
			java.util.Collection<ImportResultMessage> list = new ArrayList<ImportResultMessage>();
			for (ImportResultMessage m : data.getWarnings()) {
				if (m.getFor() != null && m.getFor().equalsIgnoreCase(propertyName)) {

					list.add(m);
				}
			}
			if (!list.isEmpty()) {
				return list;
			}
		}

		return null;
	}

	/**
	 * Returns the whole error collection unfiltered, or null when no data or no errors are
	 * attached.
	 */
	public java.util.Collection<ImportResultMessage> getErrors() {
		if (data != null && data.getErrorsOrNull() != null) {
			return data.getErrors();
		}
		return null;
	}

	public java.util.Collection<ImportResultMessage> getWarnings() {
		if (data != null && data.getWarningsOrNull() != null) {
			return data.getWarnings();
		}
		return null;
	}

	/**
	 * Works the same way as getWarningsFor but over errors: it matches the target name ignoring
	 * case and returns null when nothing matches.
	 */
	public java.util.Collection<ImportResultMessage> getErrorsFor(String propertyName) {
		if (data != null && data.getErrorsOrNull() != null && !data.getErrors().isEmpty()) {
			java.util.Collection<ImportResultMessage> list = new ArrayList<ImportResultMessage>();
			for (ImportResultMessage m : data.getErrors()) {
				if (m.getFor() != null && m.getFor().equalsIgnoreCase(propertyName)) {
					list.add(m);
				}
			}
			if (!list.isEmpty()) {
				return list;
			}
		}
		return null;
	}

	/**
	 * Explicit possible values from the edit info always give an inline list. Otherwise, for a
	 * foreign-key property, the related evidence's rows are counted and the list is used only
	 * below MAX_INLINE_ITEMS (30). For example, 29 rows gives true and 30 gives false.
	 */
	public boolean getUseInlineList(String propertyName) throws WSBusinessException {
		PropertyDescriptor pd = getPropertiesMap().get(propertyName);
		EditInfo editInfo = restAction.getEditInfo(object, propertyName);
		if (editInfo.getPossibleValues() != null) {
			return true;
		} else if ((pd != null) && (pd.getFkEvidenceType() != null)) {
			CompanyContext cc = this.evidenceResource.getCompanyContext();
			Evidence e = cc.getEvidenceForFk(pd, restAction.getEditableObject());
			int count = e.getRowCount(evidenceResource.getRequestArgs(), new ParametersHolder());

			if (count < MAX_INLINE_ITEMS) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Returns the edit info's possible values when present. Otherwise it lists from the evidence
	 * that the company context resolves for the property's descriptor. Unlike getUseInlineList,
	 * this branch does not check that the property has a foreign-key type.
	 */
	public java.util.Collection<? extends WSIdable> getInlineList(String propertyName) throws WSBusinessException {
		PropertyDescriptor pd = getPropertiesMap().get(propertyName);
		EditInfo editInfo = restAction.getEditInfo(object, propertyName);
		List<? extends WSIdable> editInfoPossibleValues = editInfo.getPossibleValues();
		if (editInfoPossibleValues != null) {
			return editInfoPossibleValues;
		} else if (pd != null) {
			CompanyContext cc = evidenceResource.getCompanyContext();
			Evidence e = cc.getEvidenceForFk(pd, restAction.getEditableObject());
			List<? extends WSIdable> list = e.list(evidenceResource.getRequestArgs(), 0L, 90L);
			return list;
		}

		return null;
	}

	/**
	 * Resolves the related evidence from the property's foreign-key type and loads one item by id;
	 * id must be a decimal long string, since Long.valueOf throws NumberFormatException otherwise.
	 */
	public Object getObject(String fkPropertyName, String id) throws WSBusinessException {
		PropertyDescriptor pd = getPropertiesMap().get(fkPropertyName);
		CompanyContext cc = evidenceResource.getCompanyContext();
		Evidence e = cc.getEvidence(pd.getFkEvidenceType(), pd.getFkEvidenceType().getPath());
		return e.getItem(evidenceResource.getRequestArgs(), Long.valueOf(id), DataType.object, restAction.getParameterHolder());

	}

	/**
	 * Reports whether a value is set but matches no known key. The form value and the object's own
	 * value each count as known if they are a key of possibleValuesMap. With both null the answer
	 * is false. With form value "X" absent from the map and propValue "A" present, the answer is
	 * false because one known value suffices.
	 */
	public boolean hasValueAndItIsUnknown(String propName, Object propValue, Map<String, LokCisDescriptor> possibleValuesMap) {
		String propValueInEditHandler;
		try {
			propValueInEditHandler = getValue(propName);
		} catch (IOException e) {
			// getValue declares IOException, so it is rethrown unchecked to keep this method's
			// signature free of checked exceptions.
			throw new RuntimeException(e);
		}
		if (propValueInEditHandler == null && propValue == null) {
			return false;
		}
		if (propValueInEditHandler != null && possibleValuesMap.containsKey(propValueInEditHandler)) {
			return false;
		}
		if (propValue != null && possibleValuesMap.containsKey(propValue)) {
			return false;
		}

		return true;
	}

	public Boolean isLokCisMandatory(String propName) throws WSBusinessException {
		// Assumes every descriptor in the map is a PropertyDescriptorDeveloper; the cast throws
		// ClassCastException otherwise.
		PropertyDescriptorDeveloper pdd = (PropertyDescriptorDeveloper) getPropertiesMap().get(propName);
		if (pdd != null) {
			CompanyContext cc = this.evidenceResource.getCompanyContext();
			return cc.isLokCisMandatory(pdd, restAction.getEditableObject());
		}
		// Unknown properties are treated as not mandatory.
		return Boolean.FALSE;

	}

	public java.util.List<LokCisDescriptor> getLokCisPossibleValues(String propName) throws WSBusinessException {
		PropertyDescriptorDeveloper pdd = (PropertyDescriptorDeveloper) getPropertiesMap().get(propName);
		if (pdd != null) {
			CompanyContext cc = this.evidenceResource.getCompanyContext();
			return cc.getLokCisPossibleValues(pdd, restAction.getEditableObject());

		}
		// Null, not an empty list, when the property is not among the descriptors.
		return null;
	}

	/**
	 * Pocet dat v inline listu, od ktereho je zobrazen primo formular pro zadani souboru/relace
	 */
	public static final long MAX_INLINE_ITEMS = 30;

}
