/*
 * Base resource for overdue-unpaid evidences. It reads the period filters (year, month, quarter)
 * from the query string into the evidence and sets a default limit. Then it lets the evidence
 * compute its date range. Subclasses reuse convert to report generated documents as a JSON or XML
 * import summary with links.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.ApiHelper;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.GenerovaniPomDoklPoSplatnosti;
import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportStats;
import cz.talretro.api.NeuhrazenePoSplatnostiAbstractEvidence;
import cz.talretro.api.RequestContext;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.ImportResultWriter;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public abstract class NeuhrazenePoSplatnostiAbstractEvidenceResource<T extends NeuhrazenePoSplatnostiAbstractEvidence> extends EvidenceResource<T>
{

	@Override
	protected void initBLFromParams(Request request, UriInfo uriInfo) throws WSBusinessException {
		// The base parameters are applied first, then the period filters refine the same evidence
		// instance.
		super.initBLFromParams(request, uriInfo);
		MultivaluedMap<String, String> httpParams = uriInfo.getQueryParameters();
		RequestContext requestContext = getRequestContext();
		T ev = getEvidence();

		String year = httpParams.getFirst ("rok");
		// Each period value is set only when present and non-blank, and it is handed over as text,
		// so absent parts keep the evidence's defaults.
		if (StringUtils.isNotBlank(year)) {
			ev.setYear(year, requestContext);
		}
		String month = httpParams.getFirst ("mesic");
		if (StringUtils.isNotBlank(month)) {
			ev.setMonth(month, requestContext);
		}
		String quarter = httpParams.getFirst ("ctvrtleti");
		if (StringUtils.isNotBlank(quarter)) {
			ev.setQuarter(quarter, requestContext);
		}
		String limit = httpParams.getFirst ("limit");
		if (StringUtils.isBlank(limit)) {
			// The default is written into the query parameter map itself, so later readers of that
			// map see limit=0 instead of no value.
			httpParams.putSingle("limit", "0"); // default value, when export of all docs
		}
		// Called after all period setters so the computed dates reflect the values just set from
		// this request.
		ev.calculateDates(requestContext);
	}

	protected String convert (GenerovaniPomDoklPoSplatnosti result, Request request) throws WSBusinessException
	{
		ImportStats stats = new ImportStats ();
		List<ImportResult> results = new ArrayList<ImportResult> ();
		// Each generated document is a pair of id and evidence type. Null entries are skipped and
		// not counted as created.
		for( Pair<Integer, EvidenceType> pair: result.getVygenerovanoIds()) {
			if(pair != null) {
				stats.incCreated();
				ImportResult res = new ImportResult();
				res.setId(pair.getLeft());
				String path = ApiHelper.getEvidenceUrl(companyResource.getCompanyId(), pair.getRight());
				UriBuilder uriBuilder = myUriBuilder.fromPath(path + "/{id}");
				// The link is the evidence URL for the company and type plus the id. For example,
				// id 42 gives a ref path ending in /42; only the path part is kept.
				res.setRef(uriBuilder.buildFromEncoded(pair.getLeft()).getPath());
				results.add(res);
			}
		}
		MediaType resultType = ImportResultWriter.getJsonOrXmlType(request);
		try {
			// The summary is written as a success with the collected results and created count.
			// Any writer failure is rethrown as WSBusinessException.
			String jsonOrXml = ImportResultWriter.createJsonOrXmlResult(true, results, stats, resultType, null, getRequestArgs());
			return jsonOrXml;
		} catch (Exception e) {
			throw new WSBusinessException(e.getMessage(), e);
		}
	}
}
