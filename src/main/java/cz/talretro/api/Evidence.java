package cz.talretro.api;

import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.Dictionary;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

/**
 * One evidence (agenda) of a company, implemented by the company engine.
 *
 * @param <T> type of the records of the evidence in {@link DataType#object} form
 */
public interface Evidence<T> extends RequestContextProvider {

	/**
	 * Result of {@link Evidence#importData}.
	 */
	class ImportResultWrapper {

		private final boolean success;
		private final boolean internalError;
		private final Integer statusCode;
		private final Object id;
		private final List<ImportResult> results;
		private final String xmlOrJson;
		private final String contentType;

		/**
		 * @param statusCode HTTP status to answer with, null for the default one
		 * @param id id of the (first) imported record, null when none
		 * @param xmlOrJson the result serialized in the requested format
		 */
		public ImportResultWrapper(boolean success, boolean internalError, Integer statusCode, Object id, List<ImportResult> results,
				String xmlOrJson, String contentType) {
			this.success = success;
			this.internalError = internalError;
			this.statusCode = statusCode;
			this.id = id;
			this.results = results;
			this.xmlOrJson = xmlOrJson;
			this.contentType = contentType;
		}

		public boolean isSuccess() {
			return success;
		}

		public boolean isInternalError() {
			return internalError;
		}

		public Integer getStatusCode() {
			return statusCode;
		}

		public Object getId() {
			return id;
		}

		public List<ImportResult> getResults() {
			return results;
		}

		public String getXmlOrJson() {
			return xmlOrJson;
		}

		public String getContentType() {
			return contentType;
		}
	}

	EvidenceType getEvidenceType();

	int getFormId();

	String getName(RequestArgs args);

	String getTagName(RequestArgs args);

	String getDbName(RequestArgs args);

	BundleAccessor getBundleAccesor(String langCode);

	// --- records

	/**
	 * Lists the records.
	 *
	 * @param limit maximal number of records, 0 for all
	 * @param start index of the first record
	 * @return a collection of records for {@link DataType#object}, otherwise the serialized list
	 */
	<R> R list(RequestArgs args, Long limit, Long start, DataType dataType, ParametersHolder parametersHolder) throws WSBusinessException;

	/**
	 * Same as {@link #list(RequestArgs, Long, Long, DataType, ParametersHolder)} for a request context without URL suffix.
	 */
	default <R> R list(RequestContext requestContext, Long limit, Long start, DataType dataType, ParametersHolder parametersHolder)
			throws WSBusinessException {
		return list(new RequestArgs(requestContext), limit, start, dataType, parametersHolder);
	}

	/**
	 * @return records as objects
	 */
	List<T> list(RequestArgs args, Long start, Long limit) throws WSBusinessException;

	int getRowCount(RequestArgs args, ParametersHolder parametersHolder) throws WSBusinessException;

	/**
	 * @return the record in the requested form, null when it does not exist
	 */
	Object getItem(RequestArgs args, long id, DataType dataType, ParametersHolder parametersHolder) throws WSBusinessException;

	Object getEmptyItem(RequestArgs args, DataType dataType, ParametersHolder parametersHolder) throws WSBusinessException;

	Object copyItem(RequestArgs args, Long id, DataType dataType, ParametersHolder parametersHolder) throws WSBusinessException;

	/**
	 * Resolves the record identifier of the URL (number, "code:..", "ext:.." ...).
	 *
	 * @return the record id, a redirect marker, or null when the identifier is unknown
	 */
	Object getInstanceObjectId(String param, Request request, UriInfo uriInfo, boolean noRedirect, RequestArgs args) throws WSBusinessException;

	/**
	 * Creates or updates records from the data.
	 *
	 * @param id id of the updated record, null for the records given in the data
	 */
	ImportResultWrapper importData(RequestArgs args, UriInfo uriInfo, ParametersHolder parametersHolder, boolean dryRun, boolean failOnWarning,
			Long id, DataType resultType, DataType dataType, byte[] data) throws WSBusinessException;

	void delete(RequestArgs args, Long id) throws WSBusinessException;

	boolean newProhibited();

	boolean copyProhibited();

	boolean editProhibited();

	boolean deleteProhibited();

	// --- description

	Collection<PropertyDescriptor> describeItem(RequestArgs args, ListParameters.Info info, CustomDetail customDetail, boolean isDevDoc)
			throws WSBusinessException;

	Collection<PropertyDescriptor> describeItem(RequestArgs args, ListParameters.Info info, CustomDetail customDetail, boolean isDevDoc,
			boolean withObsoleteAliases) throws WSBusinessException;

	TranslationData getTranslationDataForEvidence(RequestArgs args);

	PropertyNames getInvisiblePropertyNames(RequestArgs args) throws WSBusinessException;

	Dictionary getDictionary(RequestArgs args) throws WSBusinessException;

	EvidenceTypeTree getEvidenceTypeExportTree(RequestArgs args) throws WSBusinessException;

	EvidenceTypeTree getEvidenceTypeImportTree(RequestArgs args) throws WSBusinessException;

	EvidenceType getEvidenceTypeFor(RequestArgs args, String beanKey);

	Map<String, EditInfo> getEditInfo(RequestArgs args, Object object) throws WSBusinessException;

	ObjectTitle getObjectTitle(RequestArgs args);

	boolean supportsSuggest(RequestArgs args);

	boolean supportsFullText(RequestArgs args);

	boolean getIsDoklad(RequestArgs args);

	/** @return object writing the records to an export format */
	Object getExporter(RequestArgs args) throws WSBusinessException;

	// --- filters

	/** @return the filter in a localized, human readable form */
	String localizeFilter(RequestArgs args, String filter) throws WSBusinessException;

	List<? extends EvidenceFilterGroup> getFilterGroups(RequestArgs args, Map<String, String> quickFilter) throws WSBusinessException;

	/** @return named filters: name to filter expression */
	Map<String, String> getNamedFilters(RequestArgs args) throws WSBusinessException;

	// --- sub-evidences

	Collection<Evidence> getSubEvidences(RequestArgs args, Object parent) throws WSBusinessException;

	/** @return the sub-evidence, or null */
	Evidence getSubEvidence(RequestArgs args, SubEvidenceParams params) throws WSBusinessException;

	/** @return name of the collection of the sub-evidence in its parent, or null */
	String getSubEvidenceCollectionName();

	// --- reports, actions

	Collection<ReportDescriptor> getReports(RequestArgs args, String typTiskDoklK) throws WSBusinessException;

	boolean getHasReports(RequestArgs args);

	Collection<ActionDescriptor> getActions(RequestArgs args, Object instance) throws WSBusinessException;

	Collection<ActionDescriptor> getCustomButtons(RequestArgs args, Object instance, URI originalUri, String companyUrl) throws WSBusinessException;

	Object processAction(RequestArgs args, String actionName, Long id, DataType dataType) throws WSBusinessException;

	// --- workflows

	Collection<WorkflowDescriptor> getWorkflows(RequestArgs args) throws WSBusinessException;

	boolean getHasWorkflows(RequestArgs args);

	void startWorkflow(RequestArgs args, Object instance, String processId, Map<String, Object> variables) throws WSBusinessException;

	void workflowSignal(RequestArgs args, Object instance, String signalId, Map<String, Object> variables) throws WSBusinessException;

	void workflowMessage(RequestArgs args, Object instance, String messageId, Map<String, Object> variables) throws WSBusinessException;

	void workflowClaimTask(RequestArgs args, Object instance) throws WSBusinessException;

	void workflowUnclaimTask(RequestArgs args, Object instance) throws WSBusinessException;

	void workflowAssignTask(RequestArgs args, Object instance, String username) throws WSBusinessException;

	void workflowAddCommentToTask(RequestArgs args, Object instance, String comment) throws WSBusinessException;

	void workflowCompleteTask(RequestArgs args, Object instance, Map<String, Object> variables) throws WSBusinessException;
}
