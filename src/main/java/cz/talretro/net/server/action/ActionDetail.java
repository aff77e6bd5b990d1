/*
 * Serves one record of an evidence, chosen by the id string, for reading in any supported format,
 * importing onto it, deleting it, and the navigation, WebDAV and workflow data built around it.
 * The constructor registers default detail parameters and URL format parameters in the parameter
 * holder, and convertTo and convertFrom then read from or write to the Evidence given by the
 * EvidenceResource. The record read as DataType.object is cached in object and objectRead, so
 * getObject, the edit handlers and later conversions reuse one read. The id is parsed as a Long
 * each time it is used, so a non-numeric id fails with NumberFormatException at that point.
 */
package cz.talretro.net.server.action;

import com.sun.jersey.api.NotFoundException;

import cz.talretro.api.AutomationEvidence;
import cz.talretro.api.DataType;
import cz.talretro.api.DetailParameters;
import cz.talretro.api.Evidence;
import cz.talretro.api.FileResult;
import cz.talretro.api.ListParameters;
import cz.talretro.api.ObjectTitle;
import cz.talretro.net.server.TalreTroServer;
import cz.talretro.net.server.http.HttpParams;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.carddav.WebDavObjSimple;
import cz.talretro.net.server.services.data.RelationDescriptor;
import cz.talretro.net.server.services.data.WorkflowDescriptors;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.ImportResultWriter;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.WSLastUpdateable;
import cz.talretro.vo.WebDavObj;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionDetail<T> extends RestActionHelper implements OwnUrlable {

	private static final Logger LOG = LoggerFactory.getLogger(ActionDetail.class);

	protected final String id;
	
	/**
	 * Record cached by the first DataType.object read; it stays null if that read found nothing.
	 */
	private WSLastUpdateable object;
	
	/**
	 * Set after the first read even when the record was missing, so a missing record is not looked
	 * up again and each later convertTo throws NotFoundException at once.
	 */
	private boolean objectRead = false;
		
	public ActionDetail(EvidenceResource evidenceService, SecurityContext sc, UriInfo uriInfo, Request request, HttpServletRequest hreq, HttpServletResponse hres, HttpHeaders headers, HttpParams hp, String id)
	throws WSBusinessException {
		super(evidenceService, sc, uriInfo, request, hreq, hres, headers, hp);
		this.id = id;
		// Detail parameters are registered before the format parameters taken from the URL.
		getParameterHolder().addParameter(getDefaultDetailParameters(uriInfo));
		getParameterHolder().addParameter(ActionTool.createFormatParametersFromUrl(uriInfo));
	}

	/**
	 * Add-ons start as items and externalIds and relations start empty, both then passed to
	 * ActionTool to be updated from the query; full is the default handed to getInfoFromQuery.
	 */
	private static DetailParameters getDefaultDetailParameters(UriInfo uriInfo)
			throws WSBusinessException {
		final HashSet<ListParameters.AddonInfo> addonInfos = new HashSet<>();
		addonInfos.add(ListParameters.AddonInfo.items);
		addonInfos.add(ListParameters.AddonInfo.externalIds);				
		final Set<String> relations = new HashSet<>();
		
		ActionTool.updateAddonInfoFromQuery(uriInfo, addonInfos);
		ActionTool.updateRelationsFromQuery(uriInfo, relations);
		
		DetailParameters dp = new DetailParameters();
		dp.setAddonInfo(addonInfos);
		dp.setRelations(relations);
		dp.setInfo(ActionTool.getInfoFromQuery(uriInfo, ListParameters.Info.full));
		dp.setCustomDetail(ActionTool.getCustomDetailFromQuery(uriInfo));
		dp.setMode(ActionTool.getModeFromQuery(uriInfo));
		return dp;
	}

	@Override
	public Collection<DataType> getSupportedFormats() throws WSBusinessException {
		// With the inherited flag off, the detail advertises no formats at all.
		if(!canUseSupportedFormatsFromEvidenceResource) return Collections.emptyList();
		return evidenceService.getDetailSupportedFormats();
	}
	
	public String getName() {
		return getEvidenceResource().getName();
	}

	public String getShortName() {
		return getEvidenceResource().getShortName();
	}
	
	@Override
	public boolean shouldAddToNaviPath() {
		return false;
	}

	protected Response convertTo(final DataType dataType, boolean asHtml) throws WSBusinessException {
		LOG.debug("convertTo(dataType={}, asHtml={})", dataType, asHtml);

		final Evidence e = getEvidenceResource().getEvidence();

		final WSLastUpdateable lastUpdate;
		// A format other than object still needs the object read, because its last update sets the
		// Last-Modified header.
		if (objectRead) {
			lastUpdate = object;
		} else {
			lastUpdate = (WSLastUpdateable) e.getItem(getEvidenceResource().getRequestArgs(), new Long(id), DataType.object,
					getParameterHolder());
			this.object = lastUpdate;
			objectRead = true;
		}
		// Jersey's NotFoundException produces a 404 for the requested URI.
		if (lastUpdate == null)
			throw new NotFoundException(uriInfo.getRequestUri());

		// Last-Modified is never earlier than server startup: a record last updated before
		// startup, or with no update time, reports the startup time instead.
		Date lastUpdateTime;
		if (lastUpdate.getLastUpdate() != null) {
			lastUpdateTime = lastUpdate.getLastUpdate().getTime();
			if (lastUpdateTime.before(TalreTroServer.getStartupTime())) {
				lastUpdateTime = TalreTroServer.getStartupTime();
			}
		} else {
			lastUpdateTime = TalreTroServer.getStartupTime();
		}

		Object entry;
		// The object format reuses the cached read; any other format makes a second getItem call
		// in that format.
		if (DataType.object.equals(dataType)) {
			entry = lastUpdate;
		} else {
			entry = e.getItem(getEvidenceResource().getRequestArgs(), new Long(id), dataType, getParameterHolder());
		}

		Response.ResponseBuilder rp = Response.ok();
		// For HTML the entity becomes the template from getHtmlTemplate, and a null template gives
		// 204 No Content.
		if(asHtml) {
			entry = getHtmlTemplate(rp, false);
			if(entry == null) return Response.noContent().build();
		}
		rp.entity(entry).lastModified(lastUpdateTime);
		// A FileResult is sent as a download named by its fileName.
		if(entry instanceof FileResult) {
			rp.header("Content-Disposition", "attachment; filename=\""+((FileResult)entry).fileName+"\"");
		}
		return rp.build();
	}

	/**
	 * Calls convertTo only for its side effect of filling the cache; the response is dropped, and
	 * a missing record surfaces as NotFoundException.
	 */
	public Object getObject()  throws WSBusinessException {
		if (!objectRead) {
			convertTo(DataType.object, false);
		}
		return object;
	}

	@Override
	protected Object getObjectForEditHandler() throws WSBusinessException {
		return getObject();
	}
	
	@Override
	protected Response convertFrom(UriInfo uriInfo,
			boolean dryRun, boolean failOnWarning, DataType resultDataType,
			DataType dataType, byte[] data) throws WSBusinessException {
		Evidence e = getEvidenceResource().getEvidence();

		final DataType origResultDataType = resultDataType;
		// A post is answered like an object result, but origResultDataType keeps post for
		// prepareResponseAfterImport.
		if (resultDataType.equals(DataType.post)) {
			// Result of post is same as object
			resultDataType = DataType.object;
			// If there is "delete" parameter, then do delete instead
			if (uriInfo.getPathSegments().get(uriInfo.getPathSegments().size() - 1)
					.getMatrixParameters().getFirst("delete") != null) {
				
				// If the last path segment has a delete matrix parameter, a delete runs instead of
				// an import: automation evidence may return a warning body in JSON or XML picked
				// from the request, and otherwise the client is redirected with 303 to the list.
				if (e instanceof AutomationEvidence) {
					AutomationEvidence ae = (AutomationEvidence) e;
	
					final Evidence.ImportResultWrapper iw; 
					iw = ae.deleteWithWarningResult(getEvidenceResource().getRequestArgs(), Long.valueOf(id), ImportResultWriter.getJsonOrXmlType(request));
					if (iw != null) {
						return Response.ok(iw.getXmlOrJson()).type(iw.getContentType()).build();
					}
				} else {
					e.delete(getEvidenceResource().getRequestArgs(), Long.valueOf(id));
				}
				return Response.seeOther(evidenceService.getListURI()).build();
			}
		}
		
		// The id is passed as the target record of the import.
		final Evidence.ImportResultWrapper results = e.importData(getEvidenceResource().getRequestArgs(),
				uriInfo, getParameterHolder(), dryRun,
				failOnWarning, Long.valueOf(id), resultDataType, dataType,
				data);

		return prepareResponseAfterImport(uriInfo, dryRun, failOnWarning,
				origResultDataType, results);
	}

	/**
	 * Deletes object
	 * 
	 * @return HTTP response
	 */
	@DELETE
	public Response delete(@Context Request request,
			@Context HttpHeaders headers, @Context UriInfo uriInfo, byte [] data)
			throws WSBusinessException {
		// Unlike the post-with-delete path, a DELETE never redirects: it returns the warning body
		// when there is one and an empty 200 otherwise.
		final Evidence e = getEvidenceResource().getEvidence();
		LOG.debug("Deleting: {}", id);
		if (e instanceof AutomationEvidence) {
			AutomationEvidence ae = (AutomationEvidence) e;
			MediaType resultType = ImportResultWriter.getJsonOrXmlType(request);

			final Evidence.ImportResultWrapper iw; 
			iw = ae.deleteWithWarningResult(getEvidenceResource().getRequestArgs(), Long.valueOf(id), resultType);
			if (iw != null) {
				return Response.ok(iw.getXmlOrJson()).type(iw.getContentType()).build();
			}
			
			return Response.ok().build();
		} else {
			e.delete(getEvidenceResource().getRequestArgs(), Long.valueOf(id));

			return Response.ok().build();
		}
	}

	public String getId() {
		return id;
	}

	/**
	 * Own URI and go-back URI are both the detail URI of this id.
	 */
	public URI getOwnURI(UriInfo u) {
		return evidenceService.getDetailURI(getId());
	}
	
	public URI getGoBackURI() {
		return evidenceService.getDetailURI(getId());
	}

	@Override
	public Object getEditableObject() throws WSBusinessException {
		return getObject();
	}
	
	/**
	 * Returns a title only when the evidence supplies an ObjectTitle and the object is WSIdable;
	 * otherwise null.
	 */
	public String getObjectTitle(Object obj) {
		ObjectTitle objectTitle = evidenceService.getEv().getObjectTitle(evidenceService.getRequestArgs());
		if(objectTitle != null && obj instanceof WSIdable)
			return objectTitle.getTitle((WSIdable)obj);
		else return null;
	}

	/**
	 * One WebDAV entry per relation descriptor, from its URL and name; the checked exception is
	 * wrapped because this override cannot throw it.
	 */
	@Override
	public Collection<WebDavObj> getWebDavList() {
		final Collection<WebDavObj> list;
		
		try {
			list = new ArrayList<>();
			for(RelationDescriptor rd : getEvidenceResource().getRelations().getList()) 
				list.add(new WebDavObjSimple(rd.getUrl(),rd.getName()));
			
		} catch (WSBusinessException e) {
			throw new RuntimeException(e);
		}		
		
		return list;
	}
	
	public WorkflowDescriptors getWorkflows() throws WSBusinessException {
		// The workflow licence check runs before the evidence is asked for workflows, in this
		// method and in getHasWorkflows.
		CsLicenseHelper.instance(getEvidenceResource().getCompanyContext().getCompanyIdCsSkupina()).checkWorkflowAccess();
		Evidence e = getEvidenceResource().getEvidence();
		return new WorkflowDescriptors(getEvidenceResource(), e.getWorkflows(getEvidenceResource().getRequestArgs()));
	}

	public boolean getHasWorkflows() {
		CsLicenseHelper.instance(getEvidenceResource().getCompanyContext().getCompanyIdCsSkupina()).checkWorkflowAccess();
		Evidence e = getEvidenceResource().getEvidence();
		return e.getHasWorkflows(getEvidenceResource().getRequestArgs());
	}
	
	
}
