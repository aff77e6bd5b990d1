/*
 * Exposes the contact evidence over REST with two login checks, one against the evidence as a
 * whole and one against a single record named by id. Both check paths follow the same order:
 * validate the form values, optionally resolve the record, call autentikujKontakt, and turn the
 * result into a StatusResponse. validujPozadavek and najdiJedinyNeprazdnyString apply the same
 * rule for "exactly one non-blank value". Because of that, a request that passes validation always
 * hands non-empty credentials to the evidence. It also adds vCard to the supported output formats.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.BundleAccessor;
import cz.talretro.api.DataType;
import cz.talretro.api.KontaktEvidence;
import cz.talretro.net.server.http.HttpParams;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.data.PermanentlyMoved;
import cz.talretro.net.server.services.data.StatusResponse;
import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.WSIdable;

import java.util.Collection;
import java.util.List;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

@ImplicitProduces (value = {"text/html"})
public class KontaktEvidenceResource extends EvidenceResource<KontaktEvidence>
{
	@Override
	public Collection<DataType> getSupportedFormats () throws WSBusinessException
	{
		// Starts from the formats the base resource offers and adds vCard only when haveData()
		// reports data, so vCard output is offered only when there is something to export.
		Collection<DataType> sf = super.getSupportedFormats ();
		if (haveData())
			sf.add(DataType.vcard);
		return sf;
	}

	@POST @Path ("/authenticate") @Produces ({"application/xml"})
	public Object authenticate (@Context HttpParams httpParams, @Context HttpHeaders httpHeaders) throws WSBusinessException
	{
		// Validation runs first, so a missing username or password is reported without touching
		// the evidence or resolving a record.
		KontaktEvidence.VysledekAutentikace vysledekValidace = validujPozadavek (httpParams, httpHeaders);
		if(!vysledekValidace.getChyby ().isEmpty ()){
			// The validation result already carries the localized error and is marked
			// unauthenticated, so convert reports a failure with that message.
			return convert (vysledekValidace);
		}
		List<String> usernames = httpParams.get ("username");
		// After validation these are known to be single non-blank values; the same helper is
		// reused so the extraction rule cannot drift from the check.
		String username = najdiJedinyNeprazdnyString (usernames);
		List<String> passwords = httpParams.get ("password");
		String password = najdiJedinyNeprazdnyString (passwords);

		KontaktEvidence kontaktEvidence = getEv ();
		KontaktEvidence.VysledekAutentikace vysledekAutentikace = kontaktEvidence.autentikujKontakt (username, password, getRequestArgs ());
		return convert(vysledekAutentikace);
	}

	@POST @Path ("/{id}/authenticate") @Produces ({"application/xml"})
	public Object authenticate (@PathParam ("id") String id, @Context Request request, @Context HttpParams httpParams, @Context HttpHeaders httpHeaders) throws WSBusinessException
	{
		KontaktEvidence.VysledekAutentikace vysledekValidace = validujPozadavek (httpParams, httpHeaders);
		if(!vysledekValidace.getChyby ().isEmpty ()){
			return convert (vysledekValidace);
		}
		// The record is resolved only after credential validation. A PermanentlyMoved result is
		// returned as is, so the client gets the redirect instead of a login attempt. Any other
		// result is cast to WSIdable for the record-scoped check.
		Object instance = getInstanceObject (id, request, uriInfo, false);
		if (instance instanceof PermanentlyMoved)
			return instance;
		List<String> usernames = httpParams.get ("username");
		String username = najdiJedinyNeprazdnyString (usernames);
		List<String> passwords = httpParams.get ("password");
		String password = najdiJedinyNeprazdnyString (passwords);

		KontaktEvidence kontaktEvidence = getEv ();
		KontaktEvidence.VysledekAutentikace vysledekAutentikace = kontaktEvidence.autentikujKontakt ((WSIdable) instance, username, password, getRequestArgs ());

		return convert(vysledekAutentikace);
	}

	// Builds an authentication result that is empty when both parameters are usable. Otherwise it
	// holds one localized message, taken from the bundle for the user's language with a Czech
	// default text, and is flagged as not authenticated.
	private KontaktEvidence.VysledekAutentikace validujPozadavek (HttpParams httpParams, HttpHeaders httpHeaders)
	{
		List<String> usernames = httpParams.get ("username");
		boolean mameUsername = obsahujeJedinyNeprazdnyString (usernames);
		List<String> passwords = httpParams.get ("password");
		boolean mamePassword = obsahujeJedinyNeprazdnyString (passwords);

		KontaktEvidence.VysledekAutentikace vysledekValidace = new KontaktEvidence.VysledekAutentikace ();
		// One combined message covers both cases, so the client cannot tell whether the username
		// or the password was missing.
		if (!mameUsername || !mamePassword) {
			BundleAccessor ba = ((KontaktEvidence) getEv ()).getBundleAccesor (getUserContext ().getLangCode ());
			String chybovaHlaska = ba.getMessage ("loginDialogJmenoHesloNezadano", "Uživatelské jméno nebo heslo nebylo zadáno.");
			vysledekValidace.getChyby ().add (chybovaHlaska);
			vysledekValidace.setNeniAutentikovan ();
		}
		return vysledekValidace;
	}

	private boolean obsahujeJedinyNeprazdnyString (List<String> strings)
	{
		// True only when the list holds exactly one non-blank value. For example, ["jan"] gives
		// true, while ["jan","eva"], [" "], an empty list and null give false.
		return StringUtils.isNotBlank (najdiJedinyNeprazdnyString (strings));
	}

	// Returns the list's single value or "" in every rejected case. Callers can therefore test
	// with isNotBlank and never receive null.
	private String najdiJedinyNeprazdnyString (List<String> strings)
	{
		if (strings == null || strings.isEmpty ()) {
			return "";
		}
		// Repeated parameters are treated as absent rather than picking one, so
		// username=a&username=b fails validation.
		if (strings.size () > 1) {
			return "";
		}
		String s = strings.get (0);
		if (StringUtils.isBlank (s)) {
			return "";
		}
		return s;
	}

	// Always answers HTTP 200 with a StatusResponse, and success or failure travels in the body.
	// On failure, all collected errors are joined with single spaces, e.g. ["A","B"] becomes "A
	// B". On success the message stays empty.
	private Object convert (KontaktEvidence.VysledekAutentikace resultAutentikace)
	{
		boolean success = resultAutentikace.jeAutentikovan();
		String message = "";
		if(!success) {
			message = StringUtils.join (resultAutentikace.getChyby (), " ");
		}
		StatusResponse entity = new StatusResponse (success, message);
		return Response.ok ().entity (entity).build ();
	}

}
