package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.util.Calendar;
import java.util.List;

/**
 * Evidence PoklOrBanKnihaEvidence of the company engine.
 */
public interface PoklOrBanKnihaEvidence extends VirtualEvidence {

	/** @return the banks or cash desks to choose from */
	List<SimpleValue> getBsps(RequestContext requestContext);

	String getVychoziBsp(RequestContext requestContext);

	Calendar getVychoziDatVystDo();

	Calendar getVychoziDatVystOd();

	FileResult kniha(Calendar datVystOd, Calendar datVystDo, String bankaOrPokladna, RequestContext requestContext, String langCode) throws WSBusinessException;
}
