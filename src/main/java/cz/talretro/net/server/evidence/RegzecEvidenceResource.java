/*
 * Generates the RegzecEvidence XML file from query parameters. generateXml requires rok and mesic,
 * parses a4Datum with the inherited short URL date parser and splits the comma-separated pracPom
 * ids with parseIds. It then packs everything into a RegzecRequest and returns the evidence's
 * FileResult. akce defaults to A1 and the three flags default to false.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.FileResult;
import cz.talretro.api.RegzecEvidence;
import cz.talretro.api.RegzecRequest;
import cz.talretro.net.server.services.AbstractEvidenceResource;
import cz.talretro.net.server.services.VirtualEvidenceResource;
import cz.talretro.service.WSBusinessException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

public class RegzecEvidenceResource extends VirtualEvidenceResource<RegzecEvidence> {

	@GET
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML})
	public Object generateXml(@QueryParam("rok") Integer rok,
							  @QueryParam("mesic") Integer mesic,
							  @QueryParam("akce") @DefaultValue("A1") String akce,
							  @QueryParam("pracPom") String pracPom,
							  @QueryParam("doregistrace") @DefaultValue("false") boolean doregistrace,
							  @QueryParam("a4Datum") String a4Datum,
							  @QueryParam("skipValidations") @DefaultValue("false") boolean skipValidations,
							  @QueryParam("skipXsd") @DefaultValue("false") boolean skipXsd) throws WSBusinessException {
		assertNotNull(rok, "rok");
		assertNotNull(mesic, "mesic");

		Calendar a4DatumCal;
		try {
			// A date that fails to parse becomes a WSBusinessException carrying the parser's
			// localized message, and the parse exception is not kept as its cause.
			a4DatumCal = parseShortUrlDate(a4Datum);
		} catch (AbstractEvidenceResource.LocalizedParseException e) {
			throw new WSBusinessException(e.getLocalizedMessage());
		}

		final RegzecRequest req = RegzecRequest.builder()
				.rok(rok)
				.mesic(mesic)
				.akce(akce)
				.pracPom(parseIds(pracPom))
				.doregistrace(doregistrace)
				.a4Datum(a4DatumCal)
				.skipValidations(skipValidations)
				.skipXsd(skipXsd)
				.build();

		final FileResult result = getEv().generateRegzecXml(req, getRequestContext());
		return Response.ok().entity(result).build();
	}

	/**
	 * Turns pracPom into ids: blank or null gives an empty list, and tokens are trimmed with empty
	 * ones skipped, so '3, ,7,' gives [3, 7]. A token that is not an integer, such as 'x', throws
	 * a WSBusinessException quoting that token.
	 */
	private List<Integer> parseIds(String csv) throws WSBusinessException {
		if (StringUtils.isBlank(csv)) {
			return Collections.emptyList();
		}
		String[] tokens = csv.split(",");
		List<Integer> ids = new ArrayList<>(tokens.length);
		for (String t : tokens) {
			String trimmed = t.trim();
			if (!trimmed.isEmpty()) {
				try {
					ids.add(Integer.parseInt(trimmed));
				} catch (NumberFormatException e) {
					throw new WSBusinessException(getBundleAccessor().getMessage(
							"regzecNeplatneIdPracPom", "Neplatné ID pracovního poměru: '%p'.", new Object[]{trimmed}));
				}
			}
		}
		return ids;
	}
}
