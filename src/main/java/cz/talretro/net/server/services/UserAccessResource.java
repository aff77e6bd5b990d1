/*
 * Exposes one user's access information as an HTML page or as XML/JSON, addressed as
 * /a/{username}. It offers a contacts sub-resource at /contacts, which is also the only entry in
 * its WebDAV listing. A DELETE is guarded by a two-step permission check on the logged-in
 * principal.
 */
package cz.talretro.net.server.services;

import com.sun.jersey.api.view.ImplicitProduces;
import com.sun.jersey.api.view.Viewable;

import cz.talretro.api.DataType;
import cz.talretro.api.UnauthorizedException;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.net.server.action.OwnUrlable;
import cz.talretro.net.server.http.JerseyConfig;
import cz.talretro.net.server.services.carddav.WebDavObjSimple;
import cz.talretro.service.EnabledAuthAbilities;
import cz.talretro.vo.UserAccessInfo;
import cz.talretro.vo.WebDavObj;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@ImplicitProduces({ MediaType.TEXT_HTML })
@XmlRootElement(name = "userAccess")
public class UserAccessResource extends AbstractResource<WebDavObj> implements Documentable, OwnUrlable {

	private UserAccessInfo userAccess;

	@Override
	public String getName() {
		return userAccess.getUsername();
	}

	@Override
	public String getShortName() {
		return "user_access.goBack";
	}

	public UserAccessResource(SecurityContext securityContext, UserAccessInfo userAccess) {
		super(securityContext);
		this.userAccess = userAccess;
	}

	public UserAccessResource() {
	}

	@Override
	public Collection<DataType> getSupportedFormats() {
		return new ArrayList<DataType>(Arrays.asList(DataType.xml, DataType.json));
	}

	@GET
	@Produces({ MediaType.TEXT_HTML })
	public Response getHtml() {
		return Response.ok().variant(JerseyConfig.HTML_TEXT_VARIANT)
				.entity(new Viewable("/cz/talretro/net/server/services/UserAccessResource/index", this)).build();
	}

	@GET
	public UserAccessResource getXML() {
		return this;
	}

	@XmlElement(name = "userAccess")
	public UserAccessInfo getUser() {
		return userAccess;
	}

	@Override
	public URI getOwnURI(UriInfo uriInfo) {
		// The username is inserted as already encoded and is not escaped again.
		return UriBuilder.fromPath("/a/{0}").buildFromEncoded(userAccess.getUsername());
	}

	@Path("/contacts")
	public ContactsResource getContacts() {
		// The contacts resource receives this resource's security context, not the one injected
		// into the current request.
		return new ContactsResource(getSecurityContext());
	}

	@Override
	public Collection<WebDavObj> getWebDavList() {
		// Lists the single child "contacts", matching the /contacts sub-resource path.
		return Arrays.<WebDavObj> asList(new WebDavObjSimple("contacts", "contacts"));
	}

	@DELETE
	public Response deleteUser(@Context SecurityContext securityContext) {
		TalreTroPrincipal userLoggedIn = (TalreTroPrincipal) securityContext.getUserPrincipal();

		// Authorization is checked first, so unauthorized callers always get
		// UnauthorizedException.
		checkDeleteUser(userLoggedIn);

		throw new UnsupportedOperationException("TODO");
	}

	// Deleting must first be enabled globally, and then the user needs both create-user and
	// manage-all. For example, a user with manage-all but without create-user is rejected.
	static void checkDeleteUser(TalreTroPrincipal user) {
		if (!EnabledAuthAbilities.deleteUser()) {
			throw new UnauthorizedException();
		}
		if (user.getUserInfo().isCreateUser() && user.getUserInfo().isManageAll()) {
			return;
		}
		throw new UnauthorizedException();
	}
}
