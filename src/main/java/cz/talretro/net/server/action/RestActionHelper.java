/*
 * Serves one evidence over HTTP as a JAX-RS resource base: GET negotiates an export format and
 * passes it to the subclass's convertTo, while PUT and POST pick an import format from the body's
 * media type, normalise the body in convertFromWrapper and pass it to convertFrom. The constructor
 * copies query options into the XmlParameters object obtained from the shared ParametersHolder,
 * and later export, report and detail settings are written to objects from the same holder.
 * Property descriptor lists, their name-keyed maps and edit infos are computed on first use and
 * then reused for the life of the instance. For HTML, getHtmlTemplate picks a view, list, edit,
 * new/copy or delete template from matrix parameters on the last path segment and flags edit or
 * create mode. After an import, prepareResponseAfterImport turns the results into a redirect, a
 * re-rendered form or a status code with the result body.
 */
package cz.talretro.net.server.action;

import com.sun.jersey.api.view.Viewable;

import cz.talretro.api.ActionsConstants;
import cz.talretro.api.ApiHelper;
import cz.talretro.api.CustomDetail;
import cz.talretro.api.DataType;
import cz.talretro.api.DetailParameters;
import cz.talretro.api.EditInfo;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.ImportResult;
import cz.talretro.api.ListParameters;
import cz.talretro.api.Parameters;
import cz.talretro.api.ParametersHolder;
import cz.talretro.api.PropertyDescriptor;
import cz.talretro.api.ReportParameters;
import cz.talretro.api.UserContext;
import cz.talretro.api.XmlParameters;
import cz.talretro.net.server.http.HttpParams;
import cz.talretro.net.server.http.JerseyConfig;
import cz.talretro.net.server.http.LocaleResolver;
import cz.talretro.net.server.services.AbsolutePath;
import cz.talretro.net.server.services.AbstractCompanyResource;
import cz.talretro.net.server.services.AbstractResource;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.EvidenceResourceMapping;
import cz.talretro.net.server.services.WebDavAdapter;
import cz.talretro.net.server.services.writers.FreemarkerTemplateProvider;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.WSAccessDeniedException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.ImportResultWriter;
import cz.talretro.stapler.export.XMLDataWriter;
import cz.talretro.stapler.export.xml2csv.CSV2XML;
import cz.talretro.stapler.export.xml2csv.CSV2XMLImpl;
import cz.talretro.stapler.export.xml2csv.XMLParamsParser;
import cz.talretro.stapler.export.xml2dbf.DBF2XML;
import cz.talretro.stapler.export.xml2dbf.DBF2XMLImpl;
import cz.talretro.stapler.export.xml2xls.XLS2XML;
import cz.talretro.stapler.export.xml2xls.XLS2XMLImpl;
import cz.talretro.util.WSFromJSON;
import cz.talretro.util.WSFromPOST;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.WebDavObj;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.core.Variant;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the edited object, the go-back URI and the actual convertTo/convertFrom
 * conversions, while this class handles negotiation, body normalisation and response shaping. The
 * request, response, headers and form params given to the constructor are kept in final fields,
 * and the lazy caches below are never cleared, so each value reflects what was seen on first
 * access.
 */
public abstract class RestActionHelper extends AbstractResource<WebDavObj>
		implements RestAction, NaviPathControllable, Companyable,
		UserContextable, Evidenceable {

	private static final Logger LOG = LoggerFactory.getLogger(RestActionHelper.class);

	protected final EvidenceResource evidenceService;
	protected final UriInfo uriInfo;
	protected final Request request;
	protected final HttpServletRequest httpRequest;
	protected final HttpServletResponse httpResponse;
	protected final HttpHeaders httpHeaders;
	protected final HttpParams httpParams;
	/**
	 * Set only by getHtmlTemplate and read through getIsEdit/getIsCreate, for example by the
	 * template that receives this object as its Viewable model.
	 */
	protected boolean isEdit = false;
	protected boolean isCreate = false;
	/**
	 * Set true only by setCanUseSupportedFormatsFromEvidenceResource, and reset to false whenever
	 * getHtmlTemplate chooses an edit, delete, new or copy template.
	 */
	protected boolean canUseSupportedFormatsFromEvidenceResource = false;

	/**
	 * Starts with an empty Parameters array; XmlParameters, DetailParameters and ReportParameters
	 * are then requested by class, and the constructor, handle and fillReportParameters call
	 * setters on the objects returned.
	 */
	protected final ParametersHolder parameterHolder = new ParametersHolder(new Parameters[0]);

	/**
	 * Lazy caches: the ForHtml pair uses the info level and custom detail from DetailParameters,
	 * the plain pair always uses Info.full with no custom detail, and the devDoc variants pass
	 * isDevDoc true. Because each is filled once, changing DetailParameters after the first call
	 * does not refresh an already filled ForHtml cache.
	 */
	private Collection<PropertyDescriptor> itemsForHtml = null;
	private Map<String, PropertyDescriptor> itemsForHtmlMap = null;
	private Collection<PropertyDescriptor> devDocItemsForHtml = null;
	private Map<String, PropertyDescriptor> devDocItemsForHtmlMap = null;
	private Collection<PropertyDescriptor> items = null;
	private Map<String, PropertyDescriptor> itemsMap = null;
	/**
	 * Filled from the object passed on the first getEditInfo call; later calls reuse this map even
	 * when they pass a different object.
	 */
	private Map<String, EditInfo> editInfos = null;
	private Collection<PropertyDescriptor> devDocItems = null;
	private Map<String, PropertyDescriptor> devDocItemsMap = null;
	/**
	 * Built lazily by getEditHandler from getEditableObject, or replaced through setEditHandler
	 * when an import result must be shown back in the edit form.
	 */
	private EditHandler editHandler;

	/**
	 * Stores the request-scoped objects, then translates query parameters into XmlParameters.
	 * Boolean options go through ifPresent, so an absent parameter leaves the existing value
	 * untouched, while includes, stitky group, ext ids, xml-args and format are assigned
	 * unconditionally from whatever the ActionTool helpers return.
	 */
	public RestActionHelper(final EvidenceResource evidenceService,
			final SecurityContext securityContext, final UriInfo uriInfo,
			final Request request,
			final HttpServletRequest httpRequest,
			final HttpServletResponse httpResponse,
			final HttpHeaders httpHeaders, final HttpParams httpParams)
			throws WSBusinessException {
		super(securityContext);
		this.request = request;
		this.evidenceService = evidenceService;
		this.httpRequest = httpRequest;
		this.httpResponse = httpResponse;
		this.httpHeaders = httpHeaders;
		this.httpParams = httpParams;
		this.uriInfo = uriInfo;

		final XmlParameters xmlParamsOrNull = (XmlParameters) getParameterHolder()
				.getParameter(XmlParameters.class);
		// The mode is applied before the individual flags, so a flag given explicitly in the query
		// overrides any value the mode set for the same field.
		xmlParamsOrNull.initByMode(ActionTool.getModeFromQuery(uriInfo));
		ActionTool.getOptionalBoolean(uriInfo, "use-internal-id").ifPresent(xmlParamsOrNull::setUseInternalIds);
		ActionTool.getOptionalBoolean(uriInfo,"no-ext-ids").ifPresent(xmlParamsOrNull::setNoExtIds);
		// These two option names are first passed through ApiHelper.translateToEn with the actions
		// dictionary, unlike the literal names used for the other flags.
		ActionTool.getOptionalBoolean(uriInfo,ApiHelper.translateToEn("stitky-as-ids", ActionsConstants.ACTIONS_DICTIONARY)).ifPresent(xmlParamsOrNull::setStitkyAsIds);
		ActionTool.getOptionalBoolean(uriInfo, ApiHelper.translateToEn(ActionTool.EXPORT_SETTINGS, ActionsConstants.ACTIONS_DICTIONARY)).ifPresent(xmlParamsOrNull::setExportSetting);
		xmlParamsOrNull.setIncludes(ActionTool.updateIncludesFromQuery(uriInfo));
		xmlParamsOrNull.setExportStitkyGroup(ActionTool.updateExportStitkyGroup(uriInfo));
		xmlParamsOrNull.setUseExtIds(ActionTool.updateUseExtIdsFromQuery(uriInfo));
		ActionTool.getOptionalBoolean(uriInfo,"as-gui").ifPresent(xmlParamsOrNull::setAsGui);
		ActionTool.getOptionalBoolean(uriInfo,"access-attribs").ifPresent(xmlParamsOrNull::setAccessAttribs);
		// xml-args is parsed by XMLParamsParser from the raw query value, whereas format is stored
		// as the raw string.
		xmlParamsOrNull.setXmlArgs(XMLParamsParser.parseXmlParams(ActionTool.getStringFromQuery(uriInfo, "xml-args")));
		xmlParamsOrNull.setFormat(ActionTool.getStringFromQuery(uriInfo, "format"));

		ActionTool.getOptionalBoolean(uriInfo, "code-in-response").ifPresent(xmlParamsOrNull::setCodeInResponse);
		ActionTool.getOptionalBoolean(uriInfo, "only-issues").ifPresent(xmlParamsOrNull::setOnlyIssues);
		ActionTool.getOptionalBoolean(uriInfo, "add-global-version").ifPresent(xmlParamsOrNull::setAddGlobalVersion);
		ActionTool.getOptionalBoolean(uriInfo, "no-comments").ifPresent(xmlParamsOrNull::setNoComments);
	}

	abstract public URI getGoBackURI();

	/**
	 * Called by getEditHandler, by the POST error path in convertFromWrapper and by
	 * getSubEvidence, where a WSIdable result raises the sub-evidence depth to 1.
	 */
	abstract public Object getEditableObject() throws WSBusinessException;

	@Override
	public String getCompanyId() {
		return getCompanyResource().getCompanyId();
	}

	/**
	 * Asks the evidence to describe its items with the current DetailParameters info level and
	 * custom detail, and keeps the result for every later call.
	 */
	public Collection<PropertyDescriptor> getItemsForHtml()
			throws WSBusinessException {
		if (itemsForHtml == null) {
			itemsForHtml = getItemsInternal(false, getDetailParameters().getInfo(), getDetailParameters().getCustomDetail());
		}
		return itemsForHtml;
	}

	/**
	 * Copies getItemsForHtml into a LinkedHashMap so iteration follows the descriptor order; if
	 * two descriptors share a property name, the later one wins but the key keeps its first
	 * position.
	 */
	public Map<String, PropertyDescriptor> getItemsForHtmlMap()
			throws WSBusinessException {
		if (itemsForHtmlMap == null) {
			itemsForHtmlMap = new LinkedHashMap<String, PropertyDescriptor>();
			for (final PropertyDescriptor pd : getItemsForHtml()) {
				itemsForHtmlMap.put(pd.getPropertyName(), pd);
			}
		}
		return itemsForHtmlMap;
	}

	/**
	 * Same as getItemsForHtml but with isDevDoc true, cached separately.
	 */
	public Collection<PropertyDescriptor> getDevDocItemsForHtml()
			throws WSBusinessException {
		if (devDocItemsForHtml == null) {
			devDocItemsForHtml = getItemsInternal(true, getDetailParameters().getInfo(), getDetailParameters().getCustomDetail());
		}
		return devDocItemsForHtml;
	}

	/**
	 * Name-keyed view of getDevDocItemsForHtml, built the same way as getItemsForHtmlMap.
	 */
	public Map<String, PropertyDescriptor> getDevDocItemsForHtmlMap()
			throws WSBusinessException {
		if (devDocItemsForHtmlMap == null) {
			devDocItemsForHtmlMap = new LinkedHashMap<String, PropertyDescriptor>();
			for (final PropertyDescriptor pd : getDevDocItemsForHtml()) {
				devDocItemsForHtmlMap.put(pd.getPropertyName(), pd);
			}
		}
		return devDocItemsForHtmlMap;
	}

	/**
	 * Ignores the request's detail settings and always describes with Info.full and no custom
	 * detail.
	 */
	public Collection<PropertyDescriptor> getItems() throws WSBusinessException {
		if (items == null) {
			items = getItemsInternal(false, ListParameters.Info.full,null);
		}
		return items;
	}

	/**
	 * Name-keyed LinkedHashMap over getItems, in descriptor order.
	 */
	public Map<String, PropertyDescriptor> getItemsMap()
			throws WSBusinessException {
		if (itemsMap == null) {
			itemsMap = new LinkedHashMap<String, PropertyDescriptor>();
			for (final PropertyDescriptor pd : getItems()) {
				itemsMap.put(pd.getPropertyName(), pd);
			}
		}
		return itemsMap;
	}
	
	/**
	 * Looks up one property's edit info from a map the evidence computes once for the request args
	 * and the first object seen. A property with no entry yields EditInfo.EMPTY instead of null,
	 * so templates can read it without a null check.
	 */
	public EditInfo getEditInfo(final Object object, final String propertyName)
			throws WSBusinessException {
		if (editInfos == null) {
			final Evidence e = getEvidenceResource().getEvidence();
			editInfos = e.getEditInfo(getEvidenceResource().getRequestArgs(), object);
		}

		final EditInfo ei = editInfos.get(propertyName);
		if (ei == null)
			return EditInfo.EMPTY;
		return ei;
	}

	/**
	 * Full dev-doc descriptor list; convertFromWrapper uses it to map posted form fields onto
	 * properties.
	 */
	public Collection<PropertyDescriptor> getDevDocItems()
			throws WSBusinessException {
		if (devDocItems == null) {
			devDocItems = getItemsInternal(true, ListParameters.Info.full, null);
		}
		return devDocItems;
	}

	/**
	 * Name-keyed LinkedHashMap over getDevDocItems, in descriptor order.
	 */
	public Map<String, PropertyDescriptor> getDevDocItemsMap()
			throws WSBusinessException {
		if (devDocItemsMap == null) {
			devDocItemsMap = new LinkedHashMap<String, PropertyDescriptor>();
			for (final PropertyDescriptor pd : getDevDocItems()) {
				devDocItemsMap.put(pd.getPropertyName(), pd);
			}
		}
		return devDocItemsMap;
	}

	public AbstractCompanyResource getCompanyResource() {
		return getEvidenceResource().getCompanyResource();
	}

	public DetailParameters getDetailParameters() {
		// The cast assumes the holder returns a DetailParameters instance for this class key.
		return (DetailParameters) parameterHolder.getParameter(DetailParameters.class);
	}

	/**
	 * Shared by all descriptor caches; each call goes straight to the evidence's describeItem with
	 * the current request args, so only the caching getters avoid repeated work.
	 */
	public Collection<PropertyDescriptor> getItemsInternal(final boolean isDevDoc, final ListParameters.Info info, final CustomDetail customDetail)
			throws WSBusinessException {
		final Evidence e = getEvidenceResource().getEvidence();
		return e.describeItem(getEvidenceResource().getRequestArgs(),
			info, customDetail,  isDevDoc);
	}

	public String getEvidenceName() {
		return getEvidenceResource().getEvidenceName();
	}

	public String getUrl() {
		// Absolute URL of the current request built from the URI info and headers by AbsolutePath.
		return AbsolutePath.get(uriInfo, httpHeaders).toString();
	}

	public String getRequestPath() {
		// UriInfo.getPath is relative to the application base URI, so a leading slash is
		// prepended, e.g. a path of c/demo/faktura becomes /c/demo/faktura.
		return "/" + uriInfo.getPath();
	}

	public ParametersHolder getParameterHolder() {
		return parameterHolder;
	}

	public EvidenceResource getEvidenceResource() {
		return evidenceService;
	}

	@Override
	public EvidenceType getEvidenceType() {
		return evidenceService.getEvidenceType();
	}

	// ------------------- IMPORT POST ------------------------------------

	@POST
	public Response fromPost(@Context final Request request,
			@Context final HttpHeaders headers, @Context final UriInfo uriInfo)
			throws WSBusinessException {
		return convertFromWrapper(uriInfo, DataType.post, null);
	}

	/**
	 * Each typed POST handler forwards to the PUT handler for the same media type, so POST and PUT
	 * with the same body type behave identically.
	 */
	@POST
	@Consumes({ MediaType.APPLICATION_JSON, "text/javascript" })
	public Response fromPostJSON(@Context final Request request,
			@Context final HttpHeaders headers, @Context final UriInfo uriInfo,
			byte[] data) throws WSBusinessException {
		return fromJSON(request, headers, uriInfo, data);
	}

	@POST
	@Consumes({ MediaType.APPLICATION_XML, "text/xml" })
	@Produces({ MediaType.APPLICATION_XML, "text/xml" })
	public Response fromPostXML(@Context final Request request,
			@Context final HttpHeaders headers, @Context final UriInfo uriInfo,
			byte[] data) throws WSBusinessException {
		return fromXML(request, headers, uriInfo, data);
	}

	@POST
	@Consumes({ "application/x-isdoc" })
	public Response fromPostISDOC(@Context final Request request,
			@Context final HttpHeaders headers, @Context final UriInfo uriInfo,
			byte[] data) throws WSBusinessException {
		return fromISDOC(request, headers, uriInfo, data);
	}

	@POST
	@Consumes({ "application/x-edi-inhouse" })
	public Response fromPostEDI(@Context final Request request,
			@Context final HttpHeaders headers, @Context final UriInfo uriInfo,
			byte[] data) throws WSBusinessException {
		return fromEDI(request, headers, uriInfo, data);
	}

	@POST
	@Consumes({ "application/x-isdocx" })
	public Response fromPostISDOCX(@Context final Request request,
			@Context final HttpHeaders headers, @Context final UriInfo uriInfo,
			byte[] data) throws WSBusinessException {
		return fromISDOCX(request, headers, uriInfo, data);
	}

	@POST
	@Consumes({ "application/pdf" })
	public Response fromPostPDF(@Context final Request request,
			@Context final HttpHeaders headers, @Context final UriInfo uriInfo,
			byte[] data) throws WSBusinessException {
		return fromPDF(request, headers, uriInfo, data);
	}

	@POST
	@Consumes({ "text/csv" })
	public Response fromPostCSV(@Context final Request request,
			@Context final HttpHeaders headers, @Context final UriInfo uriInfo,
			byte[] data) throws WSBusinessException {
		return fromCSV(request, headers, uriInfo, data);
	}

	@POST
	@Consumes({ "application/dbf" })
	public Response fromPostDBF(@Context final Request request,
			@Context final HttpHeaders headers, @Context final UriInfo uriInfo,
			byte[] data) throws WSBusinessException {
		return fromDBF(request, headers, uriInfo, data);
	}

	/**
	 * application/ms-excel maps to the xls import, while the OOXML spreadsheet type below maps to
	 * xlsx.
	 */
	@POST
	@Consumes({ "application/ms-excel" })
	public Response fromPostEXCEL(@Context final Request request,
			@Context final HttpHeaders headers, @Context final UriInfo uriInfo,
			byte[] data) throws WSBusinessException {
		return fromEXCEL(request, headers, uriInfo, data);
	}

	@POST
	@Consumes({ "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" })
	public Response fromPostEXCELX(@Context final Request request,
			@Context final HttpHeaders headers, @Context final UriInfo uriInfo,
			byte[] data) throws WSBusinessException {
		return fromEXCELX(request, headers, uriInfo, data);
	}

	// ------------------- IMPORT ------------------------------------

	@PUT
	@Consumes({ MediaType.APPLICATION_JSON, "text/javascript" })
	public Response fromJSON(@Context final Request request,
			@Context final HttpHeaders headers, @Context final UriInfo uriInfo,
			byte[] data) throws WSBusinessException {
		// JSON bodies are converted to XML in convertFromWrapper, although the result type stays
		// json.
		return convertFromWrapper(uriInfo, DataType.json, data);
	}

	@PUT
	@Consumes({ MediaType.APPLICATION_XML, "text/xml" })
	@Produces({ MediaType.APPLICATION_XML, "text/xml" })
	public Response fromXML(@Context final Request request,
			@Context final HttpHeaders headers, @Context final UriInfo uriInfo,
			byte[] data) throws WSBusinessException {
		// XML bodies are passed through to convertFrom unchanged, with xml as both body and result
		// type.
		return convertFromWrapper(uriInfo, DataType.xml, data);
	}

	@PUT
	@Consumes({ "application/x-isdoc" })
	public Response fromISDOC(@Context final Request request,
			@Context final HttpHeaders headers, @Context final UriInfo uriInfo,
			byte[] data) throws WSBusinessException {
		return convertFromWrapper(uriInfo, DataType.isdoc, data);
	}

	@PUT
	@Consumes({ "application/x-edi-inhouse" })
	public Response fromEDI(@Context final Request request,
			@Context final HttpHeaders headers, @Context final UriInfo uriInfo,
			byte[] data) throws WSBusinessException {
		// EDI bodies pass through convertFromWrapper unconverted, because no branch there handles
		// DataType.edi.
		return convertFromWrapper(uriInfo, DataType.edi, data);
	}

	@PUT
	@Consumes({ "application/ms-excel" })
	public Response fromEXCEL(@Context final Request request,
			@Context final HttpHeaders headers, @Context final UriInfo uriInfo,
			byte[] data) throws WSBusinessException {
		return convertFromWrapper(uriInfo, DataType.xls, data);
	}

	@PUT
	@Consumes({ "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" })
	public Response fromEXCELX(@Context final Request request,
			@Context final HttpHeaders headers, @Context final UriInfo uriInfo,
			byte[] data) throws WSBusinessException {
		return convertFromWrapper(uriInfo, DataType.xlsx, data);
	}

	@PUT
	@Consumes({ "application/x-isdocx" })
	public Response fromISDOCX(@Context final Request request,
			@Context final HttpHeaders headers, @Context final UriInfo uriInfo,
			byte[] data) throws WSBusinessException {
		return convertFromWrapper(uriInfo, DataType.isdocx, data);
	}

	@PUT
	@Consumes({ "application/pdf" })
	public Response fromPDF(@Context final Request request,
			@Context final HttpHeaders headers, @Context final UriInfo uriInfo,
			byte[] data) throws WSBusinessException {
		return convertFromWrapper(uriInfo, DataType.pdf, data);
	}

	@PUT
	@Consumes({ "text/csv" })
	public Response fromCSV(@Context final Request request,
			@Context final HttpHeaders headers, @Context final UriInfo uriInfo,
			byte[] data) throws WSBusinessException {
		return convertFromWrapper(uriInfo, DataType.csv, data);
	}

	@PUT
	@Consumes({ "application/dbf" })
	public Response fromDBF(@Context final Request request,
			@Context final HttpHeaders headers, @Context final UriInfo uriInfo,
			byte[] data) throws WSBusinessException {
		return convertFromWrapper(uriInfo, DataType.dbf, data);
	}

	/**
	 * Fallback PUT for bodies whose content type matches none of the typed methods. The choice
	 * comes from Request.selectVariant, which JAX-RS bases on the request's Accept headers, and
	 * the chosen type then decides how the body is parsed; EDI is not in this list and cannot be
	 * chosen here.
	 */
	@PUT
	public Response fromDetect(@Context final Request request,
			@Context final HttpHeaders headers, @Context final UriInfo uriInfo,
			byte[] data) throws WSBusinessException {
		/* Try Detect */
		final List<Variant> supportedVariants = Variant.mediaTypes(
				MediaType.APPLICATION_JSON_TYPE, JerseyConfig.TYPE_JS_TYPE,
				MediaType.APPLICATION_XML_TYPE, JerseyConfig.TYPE_ISDOC_TYPE,
				JerseyConfig.TYPE_ISDOCX_TYPE,
				JerseyConfig.TYPE_CSV_TYPE,
				JerseyConfig.TYPE_DBF_TYPE,
				JerseyConfig.TYPE_EXCEL_TYPE,
				JerseyConfig.TYPE_EXCELX_TYPE,
				JerseyConfig.TYPE_PDF_TYPE).add().build();
		final Variant v = request.selectVariant(supportedVariants);

		DataType dt = null;

		if (v != null) {
			// Both the JSON type and the JavaScript type select the JSON import.
			if (v.getMediaType().equals(MediaType.APPLICATION_JSON_TYPE)
					|| v.getMediaType().equals(JerseyConfig.TYPE_JS_TYPE)) {
				dt = DataType.json;
			} else if (v.getMediaType().equals(MediaType.APPLICATION_XML_TYPE)) {
				dt = DataType.xml;
			} else if (v.getMediaType().equals(
					MediaType.valueOf("application/x-isdoc"))) {
				dt = DataType.isdoc;
			} else if (v.getMediaType().equals(
					MediaType.valueOf("text/csv"))) {
				dt = DataType.csv;
			} else if (v.getMediaType().equals(
					MediaType.valueOf("application/ms-excel"))) {
				dt = DataType.xls;
			} else if (v.getMediaType().equals(
					MediaType.valueOf("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))) {
				dt = DataType.xlsx;
			} else if (v.getMediaType().equals(
					MediaType.valueOf("application/dbf"))) {
				dt = DataType.dbf;
			} else if (v.getMediaType().equals(
					MediaType.valueOf("application/x-isdocx"))) {
				dt = DataType.isdocx;
			} else {
				// The last branch accepts only the PDF type; anything else answers 406 Not
				// Acceptable with the supported list.
				if (!v.getMediaType().equals(JerseyConfig.TYPE_PDF_TYPE)) {
					return Response.notAcceptable(supportedVariants).build();
				}
				dt = DataType.pdf;
			}

			return convertFromWrapper(uriInfo, dt, data);
		}
		// No acceptable variant at all also gives 406 with the list of supported types.
		return Response.notAcceptable(supportedVariants).build();
	}

	/**
	 * True when the last path segment carries the matrix parameter edit, e.g. a last segment of
	 * 10;edit=1; an empty segment list returns false before indexing.
	 */
	public static boolean isEditPath(java.util.List<PathSegment> pathSegments) {
		if (pathSegments.isEmpty())
			return false;
		return pathSegments.get(pathSegments.size() - 1).getMatrixParameters().getFirst("edit") != null;

	}

	/**
	 * Precedence: edit on a detail, then delete on a detail whose evidence type has no delete
	 * template of its own (generic /evidence/delete), then new or copy (also for lists), then
	 * delete with the type's own template, else plain view or list. Any branch that picks a
	 * template that does not resolve returns null, which callers turn into 204 No Content. The
	 * prohibited checks throw WSAccessDeniedException before any template is looked up.
	 */
	public Object getHtmlTemplate(Response.ResponseBuilder rp, boolean isList)
			throws WSBusinessException {
		String template;
		if (isList) {
			template = "/evidence/list";
		} else {
			template = "/evidence/view";
		}

		// Edit mode always uses the evidence type's edit template, and isEdit is set only after
		// that template resolves.
		if (isEditPath(uriInfo.getPathSegments()) && !isList) {
			if (getEvidenceResource().getEv().editProhibited()) {
				throw new WSAccessDeniedException();
			}
			canUseSupportedFormatsFromEvidenceResource = false;
			template = getEvidenceType().getEditTemplate();
			if (FreemarkerTemplateProvider.resolveTemplate(template) == null) {
				return null;
			}
			isEdit = true;
		} else if (uriInfo.getPathSegments()
				.get(uriInfo.getPathSegments().size() - 1).getMatrixParameters()
				.getFirst("delete") != null
				&& !isList
				&& FreemarkerTemplateProvider.resolveTemplate(getEvidenceType().getDeleteTemplate()) == null) {
			// Reached only when the evidence type's own delete template does not resolve, so the
			// generic delete template is used instead.
			if (getEvidenceResource().getEv().deleteProhibited()) {
				throw new WSAccessDeniedException();
			}
			canUseSupportedFormatsFromEvidenceResource = false;
			template = "/evidence/delete";
			if (FreemarkerTemplateProvider.resolveTemplate(template) == null) {
				return null;
			}
		} else if (uriInfo.getPathSegments()
				.get(uriInfo.getPathSegments().size() - 1).getMatrixParameters()
				.getFirst("new") != null
				|| uriInfo.getPathSegments()
						.get(uriInfo.getPathSegments().size() - 1)
						.getMatrixParameters().getFirst("copy") != null) {

			// When both new and copy are present, copy wins, so copyProhibited is the check
			// applied.
			final boolean copy = uriInfo.getPathSegments()
					.get(uriInfo.getPathSegments().size() - 1)
					.getMatrixParameters().getFirst("copy") != null;

			// && binds tighter than ||, so this reads (copy and copy prohibited) or (not copy and
			// new prohibited); for example ;new on an evidence with newProhibited true is denied.
			if (copy && getEvidenceResource().getEv().copyProhibited()
					|| !copy && getEvidenceResource().getEv().newProhibited()) {
				throw new WSAccessDeniedException();
			}

			canUseSupportedFormatsFromEvidenceResource = false;
			template = getEvidenceType().getEditTemplate();
			if (FreemarkerTemplateProvider.resolveTemplate(template) == null) {
				return null;
			}
			// New and copy reuse the edit template, and isCreate marks the difference for the
			// template.
			isCreate = true;
		} else if (uriInfo.getPathSegments()
				.get(uriInfo.getPathSegments().size() - 1).getMatrixParameters()
				.getFirst("delete") != null
				&& !isList) {
			// Delete with the evidence type's own template, which resolved in the earlier check,
			// so the null return below happens only if resolution changes between the two calls.
			if (getEvidenceResource().getEv().deleteProhibited()) {
				throw new WSAccessDeniedException();
			}
			canUseSupportedFormatsFromEvidenceResource = false;
			template = getEvidenceType().getDeleteTemplate();
			if (FreemarkerTemplateProvider.resolveTemplate(template) == null) {
				return null;
			}
		} else {
			// The generic template is kept unless the evidence type's own list or view template
			// resolves.
			if (isList) {
				if (FreemarkerTemplateProvider
						.resolveTemplate(getEvidenceType().getListTemplate()) != null) {
					template = getEvidenceType().getListTemplate();
				}
			} else {
				if (FreemarkerTemplateProvider
						.resolveTemplate(getEvidenceType().getViewTemplate()) != null) {
					template = getEvidenceType().getViewTemplate();
				}
			}
		}

		// The template receives this helper as its model, so it sees the public getters defined
		// here.
		final Object entry = new Viewable(template, this);
		// The HTML variant is set on the builder whatever type was negotiated, because a Viewable
		// is always rendered as HTML.
		rp.variant(JerseyConfig.HTML_TEXT_VARIANT);

		return entry;
	}

	/**
	 * Created once from getEditableObject, which may throw WSBusinessException; setEditHandler can
	 * replace it beforehand.
	 */
	public EditHandler getEditHandler() throws WSBusinessException {
		if (editHandler == null) {
			editHandler = new EditHandler(this, getEvidenceResource(),
					getEditableObject());
		}
		return editHandler;
	}

	public void setEditHandler(final EditHandler editHandler) {
		this.editHandler = editHandler;
	}

	/**
	 * Normalises the body before the subclass import. dataType is the format of the bytes handed
	 * on and resultDataType the format reported back: post becomes an xml body with result post;
	 * csv, dbf, xls and xlsx become xml with result xml; json becomes an xml body with result
	 * json; isdoc, isdocx and pdf keep their body, and their result type is taken from the Accept
	 * header, falling back to xml.
	 */
	@SuppressWarnings("resource")
	protected Response convertFromWrapper(final UriInfo uriInfo,
			DataType dataType, byte[] data) throws WSBusinessException {
		// A null body, as on the form POST path, is logged with length -1.
		LOG.debug("convertFromWrapper(uriInfo={}, dataType={}, data.length={})", uriInfo, dataType,
				data == null? -1: data.length);
		DataType resultDataType = dataType;
		if (dataType.equals(DataType.post)) {
			// Form fields from httpParams are turned into XML under the evidence's tag using the
			// dev-doc descriptors and the evidence's extra web parameters; conversion errors are
			// collected into result instead of being thrown.
			final String tag = getEvidenceResource().getTagName();
			final ImportResult result = new ImportResult();
			final Locale locale = LocaleResolver.getLocale(httpHeaders);

			try {
				data = WSFromPOST.convertFromPost(tag, locale, httpParams,
						getDevDocItems(), result, getEvidenceResource()
								.getAdditionalParamsForWeb());
				// Any conversion error re-renders the edit form with the submitted values and an
				// edit handler holding the errors, and no import happens; an unresolved template
				// gives 204.
				if (result.getErrorsOrNull() != null
						&& !result.getErrors().isEmpty()) {
					final Response.ResponseBuilder rp = Response.ok();

					setEditHandler(new EditHandler(this, getEvidenceResource(),
							getEditableObject(), result, httpParams));

					// return view edit
					final Object entry = getHtmlTemplate(rp, false);
					if (entry == null) {
						return Response.noContent().build();
					}

					rp.entity(entry);
					return rp.build();
				}

				// The generated XML is imported, but resultDataType stays post so
				// prepareResponseAfterImport answers with a redirect or the form rather than a
				// data document.
				dataType = DataType.xml;
				resultDataType = DataType.post;
			} catch (XMLStreamException exc) {
				throw new WSBusinessException(exc);
			}
		} else if (dataType.equals(DataType.csv)) {
			try {
				final CSV2XML csv2xml = new CSV2XMLImpl(getEvidenceResource()
						.getTagName());

				// Only the first character of the delimeter parameter is used, e.g. delimeter=|x
				// sets '|'; a missing or empty value keeps the converter default.
				final String delimeter = ActionTool.getStringFromQuery(uriInfo,
						"delimeter");
				if (delimeter != null && delimeter.length() > 0) {
					csv2xml.setDelimeter(delimeter.charAt(0));
				}

				final String encoding = ActionTool.getStringFromQuery(uriInfo,
						"encoding");
				if (encoding != null && encoding.length() > 0) {
					csv2xml.setEncoding(encoding);
				}

				// Each converter writes into an in-memory buffer through a UTF-8 StAX writer, and
				// the buffer's bytes replace data; byte-array streams hold no external resource.
				final ByteArrayOutputStream writer = new ByteArrayOutputStream();
				final ByteArrayInputStream in = new ByteArrayInputStream(data);

				final XMLStreamWriter xmlWriter = XMLOutputFactory
						.newDefaultFactory().createXMLStreamWriter(writer,
								"utf-8");
				csv2xml.readCsv(in, new XMLDataWriter(xmlWriter, null, null));
				data = writer.toByteArray();

				dataType = DataType.xml;
				resultDataType = DataType.xml;
			} catch (IOException exc) {
				throw new WSBusinessException(exc);
			} catch (XMLStreamException exc) {
				throw new WSBusinessException(exc);
			}
		} else if (dataType.equals(DataType.dbf)) {
			try {
				final DBF2XML dbf2xml = new DBF2XMLImpl(getEvidenceResource()
						.getTagName());

				final String encoding = ActionTool.getStringFromQuery(uriInfo,
						"encoding");
				if (encoding != null && encoding.length() > 0) {
					dbf2xml.setEncoding(encoding);
				}

				final ByteArrayOutputStream writer = new ByteArrayOutputStream();
				final ByteArrayInputStream in = new ByteArrayInputStream(data);

				final XMLStreamWriter xmlWriter = XMLOutputFactory
						.newDefaultFactory().createXMLStreamWriter(writer,
								"utf-8");
				dbf2xml.readDbf(in, new XMLDataWriter(xmlWriter, null, null));
				data = writer.toByteArray();

				dataType = DataType.xml;
				resultDataType = DataType.xml;
			} catch (IOException exc) {
				throw new WSBusinessException(exc);
			} catch (XMLStreamException exc) {
				throw new WSBusinessException(exc);
			}
		} else if (dataType.equals(DataType.xls)
				|| dataType.equals(DataType.xlsx)) {
			try {
				// The second argument is true only for xlsx, so one converter class handles both
				// spreadsheet formats.
				final XLS2XML dbf2xml = new XLS2XMLImpl(getEvidenceResource()
						.getTagName(), dataType.equals(DataType.xlsx));

				final ByteArrayOutputStream writer = new ByteArrayOutputStream();
				final ByteArrayInputStream in = new ByteArrayInputStream(data);

				final XMLStreamWriter xmlWriter = XMLOutputFactory
						.newDefaultFactory().createXMLStreamWriter(writer,
								"utf-8");
				dbf2xml.read(in, new XMLDataWriter(xmlWriter, null, null));
				data = writer.toByteArray();

				dataType = DataType.xml;
				resultDataType = DataType.xml;
			} catch (IOException exc) {
				throw new WSBusinessException(exc);
			} catch (XMLStreamException exc) {
				throw new WSBusinessException(exc);
			}
		} else if (dataType.equals(DataType.json)) {
			try {
				// The body is decoded and re-encoded as UTF-8; resultDataType is left as json,
				// unlike the CSV, DBF and spreadsheet branches, which set it to xml.
				final String xml = WSFromJSON.fromJSONToXML(new String(data,
						"utf-8"));
				data = xml.getBytes("utf-8");
				dataType = DataType.xml;
			} catch (JSONException exc) {
				throw new WSBusinessException(exc);
			} catch (UnsupportedEncodingException exc) {
				throw new WSBusinessException(exc);
			}
		} else if (Arrays.asList(DataType.isdoc, DataType.isdocx, DataType.pdf).contains(dataType)) {
			final MediaType acceptedXmlOrJsonType = ImportResultWriter.getJsonOrXmlType(request);
			resultDataType = DataType.findByMediaType(acceptedXmlOrJsonType).orElse(DataType.xml);
		}

		// The initial false values are overwritten at once by the dry-run and fail-on-warning
		// query flags.
		boolean dryRun = false, failOnWarning = false;
		dryRun = ActionTool.getBoolean(uriInfo, "dry-run");
		failOnWarning = ActionTool.getBoolean(uriInfo, "fail-on-warning");

		return convertFrom(uriInfo, dryRun, failOnWarning, resultDataType, dataType, data);
	}

	// -------------------------- EXPORT ---------------------------------

	@GET
	public Response handle(@Context final Request request)
			throws WSBusinessException {

		final List<Variant> variants;

		// Without the REST API license only HTML, document formats, feeds, cards, calendars, JSON
		// and the form types are offered; XML, CSV, DBF, Atom, EDI and Excel need the license.
		if (!CsLicenseHelper
			.instance(getCompanyResource().getCompanyIdCsSkupina()).getRestApiEnabled()) {

			variants = Variant
				.mediaTypes(MediaType.TEXT_HTML_TYPE,
					JerseyConfig.TYPE_PDF_TYPE,
					JerseyConfig.TYPE_ISDOC_TYPE,
					JerseyConfig.TYPE_ISDOCX_TYPE,
					JerseyConfig.TYPE_PEPPOL_TYPE,
					JerseyConfig.TYPE_RSS_TYPE,
					JerseyConfig.TYPE_VCARD_TYPE,
					JerseyConfig.TYPE_ICAL_TYPE,
					/* import support, but GET */
					MediaType.MULTIPART_FORM_DATA_TYPE,
					MediaType.APPLICATION_FORM_URLENCODED_TYPE,
					MediaType.APPLICATION_JSON_TYPE)
				.add().build();
		} else {

			variants = Variant
				.mediaTypes(MediaType.TEXT_HTML_TYPE,
					MediaType.APPLICATION_XML_TYPE,
					JerseyConfig.TYPE_CSV_TYPE,
					JerseyConfig.TYPE_DBF_TYPE,
					JerseyConfig.TYPE_JS_TYPE,
					MediaType.APPLICATION_JSON_TYPE,
					MediaType.APPLICATION_ATOM_XML_TYPE,
					JerseyConfig.TYPE_PDF_TYPE,
					JerseyConfig.TYPE_RSS_TYPE,
					JerseyConfig.TYPE_ISDOC_TYPE,
					JerseyConfig.TYPE_ISDOCX_TYPE,
					JerseyConfig.TYPE_PEPPOL_TYPE,
					JerseyConfig.TYPE_EDI_TYPE,
					JerseyConfig.TYPE_VCARD_TYPE,
					JerseyConfig.TYPE_ICAL_TYPE,
					JerseyConfig.TYPE_EXCEL_TYPE,
					JerseyConfig.TYPE_EXCELX_TYPE,
					/* import support, but GET */
					MediaType.MULTIPART_FORM_DATA_TYPE,
					MediaType.APPLICATION_FORM_URLENCODED_TYPE)
				.add().build();
		}

		final Variant v = request.selectVariant(variants);
		if (v == null) {
			return Response.notAcceptable(variants).build();
		} else {
			// HTML is rendered from objects with isList true.
			if (v.getMediaType().equals(MediaType.TEXT_HTML_TYPE)) {
				return convertTo(DataType.object, true);
			} else if (v.getMediaType().equals(MediaType.APPLICATION_XML_TYPE)) {
				/* normal XML */
				return convertTo(DataType.xml, false);
			} else if (v.getMediaType().equals(JerseyConfig.TYPE_PDF_TYPE)) {
				// PDF and Excel exports first copy report-* query options into ReportParameters.
				fillReportParameters();
				return convertTo(DataType.pdf, false);
			} else if (v.getMediaType().equals(JerseyConfig.TYPE_ISDOC_TYPE)) {
				return convertTo(DataType.isdoc, false);
			} else if (v.getMediaType().equals(JerseyConfig.TYPE_RSS_TYPE)) {
				return convertTo(DataType.rss, false);
			} else if (v.getMediaType().equals(JerseyConfig.TYPE_EDI_TYPE)) {
				return convertTo(DataType.edi, false);
			} else if (v.getMediaType()
					.equals(JerseyConfig.TYPE_ISDOCX_TYPE)) {
				return convertTo(DataType.isdocx, false);
			} else if (v.getMediaType()
					.equals(JerseyConfig.TYPE_PEPPOL_TYPE)) {
				return convertTo(DataType.peppol, false);
			} else if (v.getMediaType().equals(JerseyConfig.TYPE_CSV_TYPE)) {
				// Tabular exports default to Info.full when no detail parameter is given, so every
				// column is exported; an explicit detail parameter leaves the existing setting
				// alone.
				final String detail = ActionTool.getStringFromQuery(uriInfo,
						"detail");
				if (detail == null) {
					((DetailParameters) getParameterHolder().getParameter(DetailParameters.class))
					.setInfo(ListParameters.Info.full);
				}
				return convertTo(DataType.csv, false);
			} else if (v.getMediaType().equals(JerseyConfig.TYPE_EXCEL_TYPE)) {
				final String detail = ActionTool.getStringFromQuery(uriInfo,
						"detail");
				if (detail == null) {
					((DetailParameters) getParameterHolder().getParameter(DetailParameters.class))
					.setInfo(ListParameters.Info.full);
				}
				fillReportParameters();
				return convertTo(DataType.xls, false);
			} else if (v.getMediaType().equals(
					JerseyConfig.TYPE_EXCELX_TYPE)) {
				final String detail = ActionTool.getStringFromQuery(uriInfo,
						"detail");
				if (detail == null) {
					((DetailParameters) getParameterHolder().getParameter(DetailParameters.class))
					.setInfo(ListParameters.Info.full);
				}
				fillReportParameters();
				return convertTo(DataType.xlsx, false);
			} else if (v.getMediaType().equals(JerseyConfig.TYPE_DBF_TYPE)) {
				final String detail = ActionTool.getStringFromQuery(uriInfo,
						"detail");
				if (detail == null) {
					((DetailParameters) getParameterHolder().getParameter(DetailParameters.class))
					.setInfo(ListParameters.Info.full);
				}
				return convertTo(DataType.dbf, false);
			} else if (v.getMediaType().equals(JerseyConfig.TYPE_VCARD_TYPE)) {
				return convertTo(DataType.vcard, false);
			} else if (v.getMediaType().equals(JerseyConfig.TYPE_ICAL_TYPE)) {
				return convertTo(DataType.icalendar, false);
			} else if (v.getMediaType().equals(JerseyConfig.TYPE_JS_TYPE)
					|| v.getMediaType().equals(MediaType.APPLICATION_JSON_TYPE)) {
				return convertTo(DataType.json, false);
			} else if (v.getMediaType().equals(
					MediaType.APPLICATION_ATOM_XML_TYPE)) {
				return convertTo(DataType.atom, false);
			} else if (v.getMediaType().equals(
					MediaType.MULTIPART_FORM_DATA_TYPE)
					|| v.getMediaType().equals(
							MediaType.APPLICATION_FORM_URLENCODED_TYPE)) {
				// Form and multipart types, offered for import support, answer a GET with the JSON
				// export.
				return convertTo(DataType.json, false);
			}
		}
		// Fallback 406 for a chosen type that no branch above maps.
		return Response.notAcceptable(variants).build();
	}

	/**
	 * Each report-* query parameter that is present overrides the matching ReportParameters field,
	 * and absent ones leave it unchanged. Boolean.parseBoolean treats anything other than a
	 * case-insensitive true as false, so report-lines=yes sets guiding lines off.
	 */
	private void fillReportParameters() {
		final String reportName = ActionTool.getStringFromQuery(uriInfo,
				"report-name");
		if (reportName != null) {
			((ReportParameters) getParameterHolder().getParameter(ReportParameters.class))
					.setReportName(reportName);
		}

		final String reportLang = ActionTool.getStringFromQuery(uriInfo,
				"report-lang");
		if (reportLang != null) {
			((ReportParameters) getParameterHolder().getParameter(ReportParameters.class))
					.setReportLang(reportLang);
		}

		final String reportSign = ActionTool.getStringFromQuery(uriInfo,
				"report-sign");
		if (reportSign != null) {
			((ReportParameters) getParameterHolder().getParameter(ReportParameters.class))
					.setReportSign(reportSign);
		}

		String extended = ActionTool.getStringFromQuery(uriInfo,
			"report-extended");
		if (extended != null) {
			((ReportParameters) getParameterHolder()
				.getParameter(ReportParameters.class)).setExtended(
				Boolean.parseBoolean(extended));
		}

		String lines = ActionTool.getStringFromQuery(uriInfo,
			"report-lines");
		if (lines != null) {
			((ReportParameters) getParameterHolder()
				.getParameter(ReportParameters.class)).setGuidingLines(
				Boolean.parseBoolean(lines));
		}
	}

	public Response handle() throws WSBusinessException {
		// Renders the HTML object list directly, without content negotiation.
		return convertTo(DataType.object, true);
	}

	abstract protected Response convertTo(DataType dataType, final boolean isList)
			throws WSBusinessException;

	/**
	 * Receives the body and types produced by convertFromWrapper, plus the dry-run and
	 * fail-on-warning flags.
	 */
	abstract protected Response convertFrom(UriInfo uriInfo, boolean dryRun,
			boolean failOnWarning, DataType resultDataType, DataType dataType,
			byte[] data) throws WSBusinessException;

	@Override
	public UserContext getUserContext() {
		return getEvidenceResource().getUserContext();
	}

	/**
	 * Resolves the evidence type by tag name in the company context, builds its resource through
	 * EvidenceResourceMapping.REAL with this request's security context and URI info, and
	 * delegates to its handle. Depth is 1 when the edited object is WSIdable, else 0; the cast
	 * throws ClassCastException if handle returns anything other than an ActionList.
	 */
	public ActionList getSubEvidence(final String name)
			throws WSBusinessException {
		final EvidenceType evidenceType = getEvidenceResource()
				.getCompanyContext().getEvidenceTypeForTagName(name);
		final EvidenceResource evidenceResource = EvidenceResourceMapping.REAL
				.getEvidenceForType(getCompanyResource(), evidenceType,
						getSecurityContext(), uriInfo);
		int depth = 0;
		if (getEditableObject() instanceof WSIdable) {
			depth = 1;
		}
		return (ActionList) evidenceResource.handle(depth, uriInfo, request,
				httpRequest, httpResponse, httpHeaders, httpParams);
	}

	/**
	 * Supplies the object for the edit handler when prepareResponseAfterImport re-renders a failed
	 * form import.
	 */
	abstract protected Object getObjectForEditHandler() throws WSBusinessException;

	public boolean getIsCreate() {
		return isCreate;
	}

	public boolean getIsEdit() {
		return isEdit;
	}

	/**
	 * Returns this so the call can be chained on a new helper.
	 */
	public RestActionHelper setCanUseSupportedFormatsFromEvidenceResource() {
		this.canUseSupportedFormatsFromEvidenceResource = true;
		return this;
	}

	@Override
	protected WebDavAdapter<WebDavObj> initWebDav() {
		// WebDAV support is provided by the evidence resource, with this helper passed as context.
		return evidenceService.initWebDav(this);
	}

	/**
	 * Shapes the reply to an import. A form POST either redirects to the saved record or
	 * re-renders the edit form; other formats answer with the result body and a status matching
	 * the outcome.
	 */
	protected Response prepareResponseAfterImport(final UriInfo uriInfo, boolean dryRun, boolean failOnWarning, final DataType origResultDataType, final Evidence.ImportResultWrapper results) throws WSBusinessException {
		LOG.debug("prepareResponseAfterImport(uriInfo={}, dryRun={}, failOnWarning={}, origResultDataType={}, results={})", uriInfo, dryRun, failOnWarning, origResultDataType, results);
		/* Odpoved */

		final String id = results.getId() == null ? "" : results.getId()
				.toString();
		if (DataType.post.equals(origResultDataType)) {
			/* redirect, pokud nejsou chyby */

			/* redirect na GET zadost */
			final Response.ResponseBuilder rp = Response.ok();

			// Only the first ImportResult is inspected on the form path.
			final ImportResult result = results.getResults().get(0);
			// Both checks sit behind getErrorsOrNull() != null, so when it returns null the form
			// is never re-rendered, even with warnings and failOnWarning set.
			if (result.getErrorsOrNull() != null
					&& (!result.getErrors().isEmpty()
                        || (failOnWarning
                            && result.getWarningsOrNull() != null
                            && !result.getWarnings().isEmpty())
                        )) {

				setEditHandler(new EditHandler(this, getEvidenceResource(),
						getObjectForEditHandler(), result, httpParams));

				// return view edit
				final Object entry = getHtmlTemplate(rp, false);

				if (entry == null) {
					return Response.noContent().build();
				}

				return rp.entity(entry).build();
			} else {
				// 303 See Other sends the browser to a GET of the record's detail page.
				return Response.seeOther(evidenceService.getDetailURI(id)).build();
			}
		} else {
			final URI uri = getEvidenceResource().getDetailURI(id.toString());
			if (!results.isSuccess()) {
				// A failure gives 500 for an internal error and 400 otherwise, an explicit status
				// from the results overrides that, and no-http-errors forces 200 with the same
				// body; for example a validation failure with no explicit status gives 400, or 200
				// with no-http-errors=true.
				int statusCode = results.isInternalError() ? 500 : 400;
				if (results.getStatusCode() != null) {
					statusCode = results.getStatusCode();
				}

				if (ActionTool.getBoolean(uriInfo, "no-http-errors")) {
					statusCode = 200;
				}

				return Response.status(statusCode)
						.entity(results.getXmlOrJson())
						.type(results.getContentType()).build();
			} else {
				// A successful dry run answers 200 with the result body and no Location, while a
				// real import answers 201 Created with Location set to the detail URI.
				if (dryRun) {
					return Response.ok().entity(results.getXmlOrJson())
							.type(results.getContentType()).build();
				} else {
					return Response.created(uri).entity(results.getXmlOrJson())
							.type(results.getContentType()).build();
				}
			}
		}
	}

}
