/*
 * REST resource for an evidence that adds icalendar output and workflow task actions on a single
 * record. Each action resolves the record from the {id} path segment and returns a
 * PermanentlyMoved result unchanged. Otherwise it delegates to the evidence with the resource's
 * requestArgs and answers 200 with an empty body. Each action is reachable by POST and by a PUT
 * twin that simply calls the POST method, so both verbs behave identically.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.DataType;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.data.PermanentlyMoved;
import cz.talretro.net.server.services.sencha.EvidenceSencha;
import cz.talretro.service.WSBusinessException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * Implicit views of this resource are offered as text/html.
 */
@ImplicitProduces(MediaType.TEXT_HTML)
public class AdrEventEvidenceResource extends EvidenceResource {

	public AdrEventEvidenceResource() {
	}

	@Override
	public Collection<DataType> getSupportedFormats() throws WSBusinessException {
		// Starts from the inherited formats and appends icalendar only when haveData() is true, so
		// a resource without data keeps the base list.
		Collection<DataType> sf = super.getSupportedFormats();
		if (haveData()) {
			sf.add(DataType.icalendar);
		}
		return sf;
	}

	@Override
	@Path("/sencha")
	public EvidenceSencha getSencha(@Context Locale locale) throws WSBusinessException {
		// Returns a plain EvidenceSencha built over this resource's property descriptors, locale
		// and security context.
		return new EvidenceSencha(locale, this, describeProperties(), getSecurityContext());
	}

	@Path("/{id}/claim")
	@POST
	public Object workflowClaimTask(
			@PathParam("id") final String id,
			@Context final Request request
	) throws WSBusinessException {
		// Every workflow lookup in this class passes true as the last argument. A PermanentlyMoved
		// result is returned to the client instead of running the action.
		final Object instance = getInstanceObject(id, request, uriInfo, true);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		getEvidence().workflowClaimTask(requestArgs, instance);
		return Response.ok().build();
	}

	@Path("/{id}/claim")
	@PUT
	public Object workflowClaimTask2(
			@PathParam("id") final String id,
			@Context final Request request
	) throws WSBusinessException {
		// PUT alias of the POST claim endpoint on the same path.
		return workflowClaimTask(id, request);
	}

	@Path("/{id}/add-comment")
	@POST
	public Object workflowAddComment(
			@PathParam("id")final String id,
			@QueryParam("comment") final String comment,
			@Context final Request request
	) throws WSBusinessException {
		final Object instance = getInstanceObject(id,request, uriInfo, true);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		// The comment check runs after the lookup, so a moved record is reported even when the
		// comment is missing. A missing comment otherwise gives 400 with a plain-text message.
		if (comment == null) {
			return Response.status(Status.BAD_REQUEST).entity("Parameter \"comment\" is required.").build();
		}
		getEvidence().workflowAddCommentToTask(requestArgs, instance, comment);
		return Response.ok().build();
	}

	@Path("/{id}/add-comment")
	@PUT
	public Object workflowAddComment2(
			@PathParam("id")final String id,
			@QueryParam("comment") final String comment,
			@Context final Request request
	) throws WSBusinessException {
		return workflowAddComment(id, comment, request);
	}

	@Path("/{id}/unclaim")
	@POST
	public Object workflowUnclaimTask(
			@PathParam("id") final String id,
			@Context final Request request
	) throws WSBusinessException {
		final Object instance = getInstanceObject(id, request, uriInfo, true);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		getEvidence().workflowUnclaimTask(requestArgs, instance);
		return Response.ok().build();
	}

	@Path("/{id}/unclaim")
	@PUT
	public Object workflowUnclaimTask2(
			@PathParam("id") final String id,
			@Context final Request request
	) throws WSBusinessException {
		return workflowUnclaimTask(id, request);
	}

	@Path("/{id}/assign")
	@POST
	public Object workflowAssignTask(
			@PathParam("id") final String id,
			@Context final Request request,
			@QueryParam("username") final String username
	) throws WSBusinessException {
		final Object instance = getInstanceObject(id, request, uriInfo, true);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		// A missing username query parameter reaches the evidence as null; nothing checks it here.
		getEvidence().workflowAssignTask(requestArgs, instance, username);
		return Response.ok().build();
	}

	@Path("/{id}/assign")
	@PUT
	public Object workflowAssignTask2(
			@PathParam("id") final String id,
			@Context final Request request,
			@QueryParam("username") final String username
	) throws WSBusinessException {
		return workflowAssignTask(id, request, username);
	}

	@Path("/{id}/complete")
	@POST
	public Object workflowCompleteTask(
			@PathParam("id") final String id,
			@Context final Request request,
			@Context final HttpServletRequest httpRequest
	) throws WSBusinessException {
		final Object instance = getInstanceObject(id, request, uriInfo, true);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		// Only the first value of each servlet request parameter is kept. For example,
		// ?a=1&a=2&b=x becomes the variables {a=1, b=x}.
		final Map<String, Object> variables = new HashMap<>();
		final Map<String, String[]> args = httpRequest.getParameterMap();
		for (final Entry<String, String[]> entry : args.entrySet()) {
			variables.put(entry.getKey(), entry.getValue()[0]);
		}
		getEvidence().workflowCompleteTask(requestArgs, instance, variables);
		return Response.ok().build();
	}

	@Path("/{id}/complete")
	@PUT
	public Object workflowCompleteTask2(
			@PathParam("id") final String id,
			@Context final Request request,
			@Context final HttpServletRequest httpRequest
	) throws WSBusinessException {
		return workflowCompleteTask(id, request, httpRequest);
	}

	@Path("/{id}/process-definition")
	@POST
	public Object workflowProcessDefinition(@PathParam("id") final String id, @Context final Request request) throws WSBusinessException {
		final Object instance = getInstanceObject(id, request, uriInfo, true);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		//TODO:implement
		return null;
	}

}
