/*
 * Handles user endpoints for UzivatelEvidence: listing users from other companies, updating a
 * user's info, and adding or removing a user's access to the current company. It also provides
 * password checks used by views. Each write endpoint has PUT and POST forms at the same path, and
 * the PUT method just calls the POST one. Successful writes answer through getResult with an
 * import result counting one created or updated record. A business error mentioning
 * "pridatUzivateleNepovoleno" from listing or adding becomes a 403 localized error.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportStats;
import cz.talretro.api.UserContext;
import cz.talretro.api.UzivatelEvidence;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.http.error.LocalizedBusinessException;
import cz.talretro.net.server.http.error.UserNotFoundException;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.UserResource;
import cz.talretro.net.server.services.UsersResource;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSServerException;
import cz.talretro.service.exception.NamedUsersLimitExceededException;
import cz.talretro.stapler.export.ImportResultWriter;
import cz.talretro.util.FlexiContainer;
import cz.talretro.vo.UserInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@ImplicitProduces("text/html")
public class UzivatelEvidenceResource extends EvidenceResource<UzivatelEvidence> {

	public static final String UPDATE_PATH = "/update";
	public static final String ADD_ACCESS_PATH = "/add";
	public static final String REMOVE_ACCESS_PATH = "/remove";

	public UzivatelEvidenceResource() {
	}

	public UzivatelEvidenceResource(UzivatelEvidence evidence) {
		super(evidence);
	}

	/**
	 * Checks by the username of the given context's user; the Object overload below passes the
	 * instance itself instead.
	 */
	public boolean getCanChangePassword(UserContext user) {
		return getEvidence().canChangePassword(getRequestArgs(), user.getUser().getUsername());
	}

	public boolean getCanChangePassword(Object instance) {
		return getEvidence().canChangePassword(getRequestArgs(), instance);
	}

	/**
	 * Returns false when no principal is logged in. Otherwise the principal is cast to
	 * TalreTroPrincipal, and its name is passed to the evidence together with the target user
	 * object.
	 */
	public boolean getNeedPreviousPasswordBeforeChange(Object uzivatel) {
		TalreTroPrincipal userPrincipal = (TalreTroPrincipal) getSecurityContext().getUserPrincipal();
		if (userPrincipal == null) return false;
		String usernameLoggedIn = userPrincipal.getName();
		return getEv().getNeedPreviousPasswordBeforeChange(uzivatel, usernameLoggedIn);
	}

	@GET
	@Path("/other-companies")
	public List<UserInfo> getOtherCompanyUsers(@Context Request request) throws WSServerException, WSBusinessException {
		try {
			return getEvidence().fromOtherCompanies(getRequestContext(), getSecurityContext());
		} catch (WSBusinessException e) {
			// Only errors whose message contains this key become 403; all other business errors
			// are rethrown unchanged.
			if (e.getMessage().contains("pridatUzivateleNepovoleno")) {
				throw new LocalizedBusinessException(Response.Status.FORBIDDEN, "pridatUzivateleNepovoleno", "Přidávat uživatele není povoleno.");
			}
			throw e;
		}
	}

	@PUT
	@Path(UPDATE_PATH)
	public Object updateInfoPut(UserInfo changes,
			@QueryParam("autoUpdateLicense") boolean autoUpdateLicense, @Context Request request, @Context SecurityContext securityContext,
			@Context HttpHeaders httpHeaders) throws WSServerException, NamedUsersLimitExceededException, WSBusinessException, IOException, InterruptedException {
		return updateInfo(changes, autoUpdateLicense, request, securityContext, httpHeaders);
	}

	@POST
	@Path(UPDATE_PATH)
	public Object updateInfo(UserInfo changes,
			@QueryParam("autoUpdateLicense") boolean autoUpdateLicense, @Context Request request, @Context SecurityContext securityContext,
			@Context HttpHeaders httpHeaders) throws WSServerException, NamedUsersLimitExceededException, WSBusinessException, IOException, InterruptedException {
		// The caller's principal and the requested changes are checked before any lookup.
		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		UsersResource.checkUpdateUser(user, changes);
		// The target user is found by the username in the request body; a null result ends the
		// request with UserNotFoundException.
		UserInfo userInfo = DatabaseManagerFactory.instance().findUser(user, changes.getUsername());
		if (userInfo == null) {
			throw new UserNotFoundException(changes.getUsername());
		}

		// The update is delegated to a UserResource created from a child FlexiContainer built for
		// the security context and the found user.
		FlexiContainer userResourceFc = FlexiContainer.getChildContainer(securityContext, userInfo);
		UserResource userResource = (UserResource)userResourceFc.createComponent(UserResource.class);
		Response resp = userResource.updateUserV2(securityContext, httpHeaders, changes, autoUpdateLicense);

		// Any non-200 response from updateUserV2 is returned as is; only a 200 goes on to the
		// import-result body.
		if (resp.getStatus() != Response.Status.OK.getStatusCode()) {
			return resp;
		}
		ImportStats stats = new ImportStats();
		stats.setUpdated(1);
		// getResult answers 201 even though this is an update, with updated=1.
		return getResult(changes, stats, request);

	}

	@PUT
	@Path(ADD_ACCESS_PATH)
	public Object addUserPut(UserInfo user, @Context Request request) throws WSBusinessException, WSServerException {
		return addUser(user, request);
	}

	@POST
	@Path(ADD_ACCESS_PATH)
	public Object addUser(UserInfo user, @Context Request request) throws WSBusinessException, WSServerException {
		try {
			// Access is added by username only; other fields of the body are not passed to the
			// evidence.
			getEvidence().addUserToCurrentCompany(getRequestContext(), getSecurityContext(), user.getUsername());
		} catch (WSBusinessException e) {
			if (e.getMessage().contains("pridatUzivateleNepovoleno")) {
				throw new LocalizedBusinessException(Response.Status.FORBIDDEN, "pridatUzivateleNepovoleno", "Přidávat uživatele není povoleno.");
			}
			throw e;
		}

		// An added access counts as one created record.
		ImportStats stats = new ImportStats();
		stats.setCreated(1);
		return getResult(user, stats, request);
	}


	@PUT
	@Path(REMOVE_ACCESS_PATH)
	public Object removeUserAccessPut(UserInfo user, @Context Request request) throws WSBusinessException, WSServerException {
		return removeUserAccess(user, request);
	}

	@POST
	@Path(REMOVE_ACCESS_PATH)
	public Object removeUserAccess(UserInfo user, @Context Request request) throws WSBusinessException, WSServerException {
		// Unlike addUser, business errors here propagate without translation.
		getEvidence().removeUserAccessFromCurrentCompany(getRequestContext(), getSecurityContext(), user.getUsername());

		ImportStats stats = new ImportStats();
		// A removed access counts as one updated record, not a deletion.
		stats.setUpdated(1);
		return getResult(user, stats, request);
	}

	/**
	 * Builds a one-item result holding the user's id and, as its ref, the username. It always
	 * answers 201 in JSON or XML chosen from the request.
	 */
	private Response getResult(UserInfo user, ImportStats stats, Request request) {
		MediaType resultType = ImportResultWriter.getJsonOrXmlType(request);

		List<ImportResult> results = new ArrayList<ImportResult>();
		ImportResult result = new ImportResult();
		result.setId(user.getId());
		result.setRef(user.getUsername());
		results.add(result);

		try {
			String jsonOrXml = ImportResultWriter.createJsonOrXmlResult(true, results, stats, resultType);
			return Response.status(Response.Status.CREATED).entity(jsonOrXml).type(resultType).build();
		} catch (Exception e) {
			// Checked exceptions from the writer are wrapped so the method needs no throws clause.
			throw new RuntimeException(e);
		}
	}

}
