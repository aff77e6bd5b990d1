/*
 * Serves the list view of an evidence: paged listing, new and copy templates, imports without a
 * target id, multi-get of preselected ids, and the filter and paging values used by HTML pages.
 * The constructor registers the given list parameters, default detail parameters and URL format
 * parameters, then applies the add-row-count and no-ids query flags to XmlParameters. convertTo
 * stores its result in list only when producing DataType.object, and getList, getEditableObject
 * and getWebDavList read that field. A null limit means show all, which changes the list call and
 * the paging values.
 */
package cz.talretro.net.server.action;

import cz.talretro.api.ApiHelper;
import cz.talretro.api.BundleAccessor;
import cz.talretro.api.DataType;
import cz.talretro.api.DetailParameters;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceFilterGroup;
import cz.talretro.api.ListParameters;
import cz.talretro.api.NastaveniEvidence;
import cz.talretro.api.SubEvidence;
import cz.talretro.api.XmlParameters;
import cz.talretro.net.server.http.HttpParams;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.WSLastUpdateable;
import cz.talretro.vo.WebDavObj;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionList extends RestActionHelper implements OwnUrlable {

	private static final Logger LOG = LoggerFactory.getLogger(ActionList.class);

	/**
	 * Page size, with null meaning show all; start is the offset of the first row.
	 */
	protected Long limit;

	protected Long start;

	public ActionList(EvidenceResource evidenceService, SecurityContext sc, UriInfo uriInfo, Request request, HttpServletRequest hreq, HttpServletResponse hres, HttpHeaders headers, HttpParams hp, ListParameters listParameters, Long limit, Long start)
			throws WSBusinessException {
		super(evidenceService, sc, uriInfo, request, hreq, hres, headers, hp);
		this.getParameterHolder().addParameter(listParameters);
		getParameterHolder().addParameter(getDefaultDetailParameters(uriInfo));
		getParameterHolder().addParameter(ActionTool.createFormatParametersFromUrl(uriInfo));
		// XmlParameters is read back after the format parameters are registered; each query flag
		// is applied only when present, so an absent flag leaves the existing setting.
		XmlParameters xmlParameters = (XmlParameters) getParameterHolder().getParameter(XmlParameters.class);
		ActionTool.getOptionalBoolean(uriInfo, "add-row-count").ifPresent(xmlParameters::setAddRowCount);
		ActionTool.getOptionalBoolean(uriInfo, "no-ids").ifPresent(xmlParameters::setNoIds);
		this.limit = limit;
		this.start = start;
	}

	public String getName() {
		return getEvidenceResource().getName();
	}

	public String getShortName() {
		return getEvidenceResource().getShortName();
	}

	public boolean getHasOpenSearch() {
		return getEvidenceResource().getHasOpenSearch();
	}

	@Override
	public boolean shouldAddToNaviPath() {
		// True only when the last path segment has a new or copy matrix parameter, i.e. the list
		// is serving a template for a new record.
		if (uriInfo.getPathSegments().get(uriInfo.getPathSegments().size() - 1)
				.getMatrixParameters().getFirst("new") == null
				&& uriInfo.getPathSegments().get(uriInfo.getPathSegments().size() - 1)
						.getMatrixParameters().getFirst("copy") == null) {
			return false;
		} else
			return true;
	}

	@Override
	public Collection<DataType> getSupportedFormats() throws WSBusinessException {
		if (!canUseSupportedFormatsFromEvidenceResource)
			return Collections.emptyList();
		Collection<DataType> sf;
		sf = evidenceService.getListSupportedFormats();
		return sf;
	}

	/**
	 * Result of the last object-typed conversion; null until one has run.
	 */
	private Collection<Object> list = null;

	public Collection<Object> getList() throws WSBusinessException 
	{
		// handle() runs on every call; if it converts to a non-object type, list keeps its
		// previous value, possibly null.
		handle();
		return list;
	}

	public String getLocalizedFilter() throws WSBusinessException 
	{
		Evidence e = getEvidenceResource().getEvidence();
		return e.localizeFilter(getEvidenceResource().getRequestArgs(), getListParameters().getFilterRules());
	}


	public String getFullTextQuery() throws WSBusinessException 
	{
		// Null query values become "" or an empty map so pages can use them directly.
		if(getListParameters().getFullTextQuery() == null) return "";
		return getListParameters().getFullTextQuery();
	}

	public List<? extends EvidenceFilterGroup> getFilterGroups() throws WSBusinessException 
	{
		Evidence e = getEvidenceResource().getEvidence();
		return e.getFilterGroups(getEvidenceResource().getRequestArgs(), getListParameters().getQuickFilter());
	}

	public Map<String, String> getQuickFilter() throws WSBusinessException 
	{
		if(getListParameters().getQuickFilter() == null) return Collections.emptyMap();
		return getListParameters().getQuickFilter();
	}


	/**
	 * Add-ons and relations start empty here, unlike the detail defaults, and are filled from the
	 * query by ActionTool.
	 */
	public static DetailParameters getDefaultDetailParameters(UriInfo uriInfo)
			throws WSBusinessException {
		LOG.debug("getDefaultDetailParameters(uriInfo={})", uriInfo);

		final HashSet<ListParameters.AddonInfo> addonInfos = new HashSet<>();
		final Set<String> relations = new HashSet<>();

		ActionTool.updateAddonInfoFromQuery(uriInfo, addonInfos);
		ActionTool.updateRelationsFromQuery(uriInfo, relations);

		DetailParameters dp = new DetailParameters();
		dp.setAddonInfo(addonInfos);
		dp.setRelations(relations);
		String format = ActionTool.getStringFromQuery(uriInfo, "format");
		
		// by default list returns info = summary
		ListParameters.Info info = ListParameters.Info.summary;
		// unless format is given 
		if (format != null) {
			info = ListParameters.Info.full;
		}
		dp.setInfo(ActionTool.getInfoFromQuery(uriInfo, info));
				
		dp.setCustomDetail(ActionTool.getCustomDetailFromQuery(uriInfo));
		dp.setMode(ActionTool.getModeFromQuery(uriInfo));
		return dp;
	}

	@SuppressWarnings("unchecked")
	protected Response convertTo(DataType dataType, boolean asHtml) throws WSBusinessException {
		LOG.debug("convertTo(dataType={}, asHtml={})", dataType, asHtml);

		Evidence e = getEvidenceResource().getEvidence();

		// special redirection for settings evidence
		if (asHtml && e instanceof NastaveniEvidence) {
			WSIdable aktualniNastaveni = ((NastaveniEvidence)e).getAktualniNastaveni(getEvidenceResource().getRequestArgs());
			return Response.seeOther(getEvidenceResource().getDetailURI("" + aktualniNastaveni.getId())).build();
		}

		Object result = null;
		MultivaluedMap<String, String> matrixParameters = uriInfo.getPathSegments().get(uriInfo.getPathSegments().size() - 1).getMatrixParameters();
		String actionNew = matrixParameters.getFirst("new");
		String actionCopy = matrixParameters.getFirst("copy");
		// When both new and copy are given, copy wins because copiedId is taken from copy first.
		if (actionNew != null || actionCopy != null) {
			String copiedId = actionCopy;
			if (copiedId == null) {
				// empty item
				ApiHelper.ACTION_NEW.set(Boolean.TRUE);
				result = e.getEmptyItem(getEvidenceResource().getRequestArgs(), dataType, parameterHolder);
			} else {
				result = e.copyItem(getEvidenceResource().getRequestArgs(), new Long(copiedId), dataType, parameterHolder);
			}

			// The single template is wrapped in a one-element list so getEditableObject can return
			// it.
			if (DataType.object.equals(dataType)) {
				list = new ArrayList<>();
				list.add(result);
			}
		} else {

			// A subevidence that requires a parent but has none is rejected with a localized
			// message under the key evidenceAsSubrelationOnly.
			if (this.isSubevidenceWithMissingParentObject(e)) {
				BundleAccessor ba = e.getBundleAccesor(getUserContext().getLangCode());
				String msg = ba.getMessage("evidenceAsSubrelationOnly", "Evidenci je možné použít pouze jako relaci.");
				throw new WSBusinessException(msg);
			}

			// Show all passes Integer.MAX_VALUE as the limit instead of null.
			result = e.list(getEvidenceResource().getRequestArgs(), getShowAll() ? (long) Integer.MAX_VALUE : limit, start, dataType, getParameterHolder());
			if (DataType.object.equals(dataType)) 
			{
				list = (Collection<Object>) result;
			}
		}

		Response.ResponseBuilder rp = Response.ok();
		if (asHtml) {
			result = getHtmlTemplate(rp, true);
			if (result == null)
				return Response.noContent().build();
		}
		rp.entity(result);
		
		// Only under API v2, exports in xls, xlsx, pdf and csv download as the evidence path plus
		// the format suffix.
		if (ApiHelper.isV2() && Arrays.asList(DataType.xls, DataType.xlsx, DataType.pdf, DataType.csv).contains(dataType)) {
			rp.header("Content-Disposition", "attachment; filename=\"" + e.getEvidenceType().getPath() + dataType.getSuffix() + "\"");
		}

		return rp.build();
	}

	private boolean isSubevidenceWithMissingParentObject(Evidence e) {
		if (!(e instanceof SubEvidence)) return false;
		SubEvidence se = (SubEvidence)e;
		if (!se.isParentRequired()) return false;
		return null == se.getParent(); 
	}

	@Override
	public URI getGoBackURI() {
		return getEvidenceResource().getListURI();
	}

	/**
	 * A list has no single object, so the edit handler gets a blank placeholder.
	 */
	@Override
	protected Object getObjectForEditHandler() {
		// List actually doesn't have object itself
		return new Object();
	}
	
	@Override
	protected Response convertFrom(UriInfo uriInfo,
			boolean dryRun, boolean failOnWarning, DataType resultDataType,
			DataType dataType, byte[] data) throws WSBusinessException {
		Evidence e = getEvidenceResource().getEvidence();

		final DataType origResultDataType = resultDataType;
		if (resultDataType.equals(DataType.post)) {
			// Result of post is same as object
			resultDataType = DataType.object;
		}
		 
		// A null id means the import targets no existing record.
		final Evidence.ImportResultWrapper results = e.importData(getEvidenceResource().getRequestArgs(),
				uriInfo, getParameterHolder(), dryRun,
				failOnWarning, null, resultDataType, dataType, data);
		return prepareResponseAfterImport(uriInfo, dryRun, failOnWarning,
				origResultDataType, results);
	}

	public ListParameters getListParameters() {
		return (ListParameters) parameterHolder
				.getParameter(ListParameters.class);
	}

	public Long getLimit() {
		return limit;
	}

	public Long getDefaultLimit() {
		return 20l;
	}

	public Long getStart() {
		return start;
	}

	private Integer rowCount = null;

	/**
	 * The row count is queried once per instance and then reused.
	 */
	public int getRowCount() throws WSBusinessException {
		if(rowCount == null) {
			final Evidence e = getEvidenceResource().getEvidence();
			rowCount = e.getRowCount(getEvidenceResource().getRequestArgs(), getParameterHolder());
		}
		return rowCount;
	}

	public boolean getShowAll() {
		return (limit == null);
	}

	/**
	 * Zero-based page from integer division: start 45, limit 20 gives 45 / 20 = 2; show all is
	 * always page 0.
	 */
	public int getPage() {
		if (!getShowAll()) {
			return getStart().intValue() / getLimit().intValue();
		}
		return 0;
	}

	/**
	 * Page count rounded up: 45 rows at limit 20 gives 45 / 20 = 2, remainder 5, so 3; show all
	 * counts as a single page.
	 */
	public int getMaxPage() throws WSBusinessException {
		if (!getShowAll()) {
			int maxPage = getRowCount() / getLimit().intValue();
			if (getRowCount() % getLimit() > 0)
				maxPage++;
			return maxPage;
		}
		return 1;
	}

	public URI getOwnURI(UriInfo u) {
		return evidenceService.getOwnURI(u);
	}

	/**
	 * Returns the first cached item, or a blank placeholder when nothing is cached.
	 */
	@Override
	public Object getEditableObject() {
		if (list == null || list.isEmpty())
			return new Object();
		return list.iterator().next();
	}
	
	@Override
	public Collection<WebDavObj> getWebDavList() {
		try {
			// Setting limit to null and adding the typVztahuK quick filter both persist on this
			// instance, so later calls also list everything under that filter.
			limit = null;
			ListParameters lp = (ListParameters) parameterHolder.getParameter(ListParameters.class);
			lp.getQuickFilter().put("typVztahuK", "typVztahu.odberDodav");
			final Collection<Object> data = getList();
			final List<WebDavObj> objs = new ArrayList<>();
			// Only WSIdable items are exposed: the name is toString, the code is the id, and the
			// last update is given only for WSLastUpdateable items.
			for(Object item : data) {
				if (item instanceof WSIdable) {
					objs.add(new WebDavObj() {
						public String getNazev() {
							return item.toString();
						}
	
						public String getKod() {
							return "" + ((WSIdable)item).getId();
						}
	
						public Date getLastUpdate() {
							if (item instanceof WSLastUpdateable)
								return ((WSLastUpdateable)item).getLastUpdate().getTime();
							else return null;
						}

					});
				}
			}
			return objs;
		} catch (WSBusinessException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The request body is stored as the preselected-ids XML and detail mode is set to xml_web
	 * before handle(request) produces the response.
	 */
	public Response handleMultiGet(InputStream data, Request request) throws WSBusinessException {
		((ListParameters) getParameterHolder().getParameter(ListParameters.class)).setPreselectedIdsXml(data);
		((DetailParameters) getParameterHolder().getParameter(DetailParameters.class)).setMode(ListParameters.InfoMode.xml_web);
		return handle(request);
	}
	
}
