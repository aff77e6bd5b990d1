/*
 * Lists, at the fixed path /a, the users the logged-in principal may see, each paired with the
 * access records the central server database holds for that user. The same list is rendered as
 * HTML through a view template, marshalled as XML or JSON from getList, or wrapped as WebDAV
 * entries for the shared adapter. A path segment after /a resolves one visible user into a
 * UserAccessResource, and the PUT handler first requires create-user rights. Translation data
 * comes from the three-argument constructor, so getName and getBundleAccessor need that
 * constructor to have run.
 */
package cz.talretro.net.server.services;

import com.sun.jersey.api.view.ImplicitProduces;
import com.sun.jersey.api.view.Viewable;

import cz.talretro.api.BundleAccessor;
import cz.talretro.api.DataType;
import cz.talretro.api.UnauthorizedException;
import cz.talretro.net.server.DatabaseManager;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.net.server.action.OwnUrlable;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.http.JerseyConfig;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.http.error.UserNotFoundException;
import cz.talretro.net.server.services.carddav.WebDavObjHelper;
import cz.talretro.service.EnabledAuthAbilities;
import cz.talretro.vo.AccessInfo;
import cz.talretro.vo.UserAccessInfo;
import cz.talretro.vo.UserInfo;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Získání přístupů k firmám pro jednotlivé uživatele
 * <code>/a</code>
 */
@XmlRootElement(name = "userAccessList")
@ImplicitProduces("text/html")
public class UsersAccessResource extends AbstractResource<UsersAccessResource.UsersAccessWebDav> implements Documentable, OwnUrlable
{

	/**
	 * Resolved once in the constructor from the company manager for the request locale, and left
	 * null by the no-arg constructor.
	 */
	private BundleAccessor bundleAccessor;

	private CompanyManager companyManager;
	private Locale locale;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName()
	{
		// Looks up the localized title in the "dialog" bundle by the locale's language code; for a
		// Czech locale the code is "cs".
		return companyManager.getText(locale.getLanguage(), "dialog", "users_access.title");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getShortName()
	{
		// Returns the translation key itself, not resolved text, unlike getName.
		return "users_access.goBack";
	}

	public UsersAccessResource(SecurityContext securityContext, CompanyManager companyManager, Locale locale)
	{
		super(securityContext);
		this.companyManager = companyManager;
		this.locale = locale;
		this.bundleAccessor = companyManager.getBundleAccessor(locale);
	}

	/**
	 * JAXB requires a no-arg constructor for a root element class; this one leaves the company
	 * manager, locale and bundle accessor unset.
	 */
	public UsersAccessResource()
	{
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<DataType> getSupportedFormats()
	{
		// A new list on each call, so callers may change it without touching other calls.
		return new ArrayList<>(Arrays.asList(DataType.xml, DataType.json));
	}

	/**
	 * Translacni texty
	 */
	public BundleAccessor getBundleAccessor()
	{
		return bundleAccessor;
	}

	/**
	 * HTML výpis
	 */
	@GET
	@Produces(MediaType.TEXT_HTML)
	public Response getHtml()
	{
		// The template gets this resource as its model, so it can read getList and
		// getBundleAccessor while rendering.
		return Response.ok().variant(JerseyConfig.HTML_TEXT_VARIANT).entity(new Viewable("/cz/talretro/net/server/services/UsersAccessResource/index", this)).build();
	}

	/**
	 * XML výpis.
	 */
	@GET
	public UsersAccessResource getXML()
	{
		// Returning the resource itself lets JAXB marshal getList as repeated userAccess elements
		// under userAccessList.
		return this;
	}

	/**
	 * Vypise prava pro jednotlivé firmy.
	 */
	@XmlElement(name = "userAccess")
	public Collection<UserAccessInfo> getList()
	{
		// Only users visible to the logged-in principal are listed; the cast requires the security
		// context to hold a TalreTroPrincipal.
		TalreTroPrincipal userLoggedIn = (TalreTroPrincipal) getSecurityContext().getUserPrincipal();
		DatabaseManager dbManager = DatabaseManagerFactory.instance();
		CentralServerDatabase centralServerDb = dbManager.getCentralServerDatabase();
		// Ziskej Uzivatele co muzu videt.
		Collection<UserInfo> users = dbManager.listUsers(userLoggedIn);
		// Všechna zaznamenaná přihlášení uživatelů
		Map<String, List<AccessInfo>> accesses = centralServerDb.listAccessInfo();
		// Holds one entry per visible user, in the order listUsers returns them.
		Collection<UserAccessInfo> usersAccess = new ArrayList<>(users.size());
		for (UserInfo ui : users)
		{
			// A user absent from the access map gets an empty list; with a map holding only
			// "demo", the user "guest" still appears, with no records.
			List<AccessInfo> accessList = accesses.getOrDefault(ui.getUsername(), new ArrayList<>());
			usersAccess.add(new UserAccessInfo(ui, accessList));
		}
		return usersAccess;

	}

	/**
	 * Reuses getList, so the WebDAV listing shows exactly the users the HTML and XML views show.
	 */
	@Override
	public Collection<UsersAccessWebDav> getWebDavList()
	{
		Collection<UserAccessInfo> usersAccesses = getList();
		Collection<UsersAccessWebDav> webDavUsersAccesses = new ArrayList<>(usersAccesses.size());
		for (UserAccessInfo uai : usersAccesses)
		{
			webDavUsersAccesses.add(new UsersAccessWebDav(uai));
		}
		return webDavUsersAccesses;
	}

	/**
	 * Adapts one user's access record to the WebDAV adapter, which takes the child URL segment
	 * from getKod and the display name from getNazev.
	 */
	public static class UsersAccessWebDav extends WebDavObjHelper
	{
		private UserAccessInfo userAccess;

		public UsersAccessWebDav(UserAccessInfo userAccess)
		{
			this.userAccess = userAccess;
		}

		@Override
		public String getKod()
		{
			// The username becomes the child path, so for own URI "/a" the user "demo" is listed
			// at "/a/demo".
			return userAccess.getUsername();
		}

		@Override
		public String getNazev()
		{
			return userAccess.getName();
		}
	}


	/**
	 * Vypise prava pro deteil uživatele.
	 */

	@Path("/{username}")
	public UserAccessResource getUserAccess(@Context SecurityContext securityContext, @Context HttpHeaders httpHeaders, @PathParam("username") String username)
	{
		// Uses the security context injected for this request rather than the one passed to the
		// constructor.
		TalreTroPrincipal userLoggedIn = (TalreTroPrincipal) securityContext.getUserPrincipal();
		DatabaseManager dbManager = DatabaseManagerFactory.instance();
		CentralServerDatabase centralServerDb = dbManager.getCentralServerDatabase();
		// Ziskat jednotlivého uzivatele, co muze uzivatel videt.
		UserInfo ui = DatabaseManagerFactory.instance().findUser(userLoggedIn, username);
		// A null result for this principal and username becomes UserNotFoundException, so no
		// detail resource is built for it.
		if (ui == null)
		{
			throw new UserNotFoundException(username);
		}
		// Loads access records for this single user only, unlike getList, which fetches the whole
		// map.
		return new UserAccessResource(securityContext, new UserAccessInfo(ui, centralServerDb.listAccessInfo(ui)));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public URI getOwnURI(UriInfo uriInfo)
	{
		// The path is always "/a", whatever the request URI is.
		return UriBuilder.fromPath("/a").buildFromEncoded();
	}

	@PUT
	public Response createUserAccess(
		@QueryParam("username") String username,
		@QueryParam("fullname") String fullname,
		@QueryParam("email") String email,
		@QueryParam("phone") String phone,
		@QueryParam("manageAll") boolean manageAll,
		@QueryParam("groupId") String groupId,
		@Context SecurityContext securityContext,
		@Context MyUriBuilder myUriBuilder)
	{
		TalreTroPrincipal userLoggedIn = (TalreTroPrincipal) securityContext.getUserPrincipal();
		// Authorization runs first; an UnauthorizedException stops the request before the database
		// is touched.
		checkCreateUser(userLoggedIn);
		CentralServerDatabase csd = DatabaseManagerFactory.instance().getCentralServerDatabase();
		return Response.status(HttpURLConnection.HTTP_NOT_IMPLEMENTED).build();
	}

	/**
	 * All three must hold: user creation is enabled globally, and the caller has both the
	 * createUser and the manageAll flags. If any one is false, UnauthorizedException is thrown.
	 */
	static void checkCreateUser(TalreTroPrincipal user)
	{
		if (!EnabledAuthAbilities.createUser() || !user.getUserInfo().isCreateUser() || !user.getUserInfo().isManageAll())
		{
			throw new UnauthorizedException();
		}
	}
}
