/*
 * Passes the date, currency and centre query parameters to the price-view evidence after the
 * inherited setup has run.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.CenyViewEvidence;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.WSBusinessException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

public class CenyViewEvidenceResource extends
		EvidenceResource<CenyViewEvidence> {

	/**
	 * Parses yyyy-MM-dd in the default time zone, so "2024-03-05" gives midnight of that day; null
	 * gives null, unparsable text a WSBusinessException.
	 */
	static Calendar parseDate(String str) throws WSBusinessException {
		if (str != null) {
			Date dat = null;
			try {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				dat = df.parse(str);
			} catch (ParseException e) {
				throw new WSBusinessException(e);
			}
			Calendar date = Calendar.getInstance();
			date.setTime(dat);
			return date;
		}
		return null;
	}

	@Override
	protected void initBLFromParams(Request request, UriInfo ui)
			throws WSBusinessException {
		// Runs the inherited setup first; a missing parameter reaches the evidence as null.
		super.initBLFromParams(request, ui);
		MultivaluedMap<String, String> httpParams = ui.getQueryParameters();
		CenyViewEvidence ev = getEv();
		ev.setDate(parseDate(httpParams.getFirst("date")));
		ev.setCurrency(httpParams.getFirst("currency"));
		ev.setCentre(httpParams.getFirst("centre"));
	}

}
