/*
 * Builds the stromy for the ceniky of StromEvidence as soon as the resource is set up.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.StromEvidence;
import cz.talretro.api.UserContext;
import cz.talretro.net.server.services.AbstractCompanyResource;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.WSBusinessException;

import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StromEvidenceResource extends EvidenceResource<StromEvidence>
{
	private static final Logger LOG = LoggerFactory
			.getLogger(StromEvidenceResource.class);

	@Override
	public void setup(UserContext userContext, String evidenceName,
			EvidenceType evidenceType, AbstractCompanyResource companyService,
			SecurityContext securityContext, UriInfo uriInfo)
	{
		// createStromCeniku runs only after super.setup has finished.
		super.setup(userContext, evidenceName, evidenceType, companyService,
				securityContext, uriInfo);
		try {
			// inicializace stromečků při vyrábění resource
			getEvidence().createStromCeniku(getRequestContext());
		}
		catch (WSBusinessException e) {
			// A failure is logged and not rethrown, so the resource is still created and can serve
			// requests even if createStromCeniku failed.
			LOG.error(e.getMessage(), e);
		}
	}
}
