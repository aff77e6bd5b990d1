/*
 * Manages the collection of server settings at /setting. A GET lists every setting the caller may
 * see, each read from the central server database and converted by its variable, and /{key}
 * resolves to a single SettingResource. PUT and POST write every editable setting for which the
 * request carries a parameter named after the variable, after first requiring the manage-all
 * permission. Whether a setting is visible or editable is decided per variable, using the caller's
 * security context.
 */
package cz.talretro.net.server.services;

import com.sun.jersey.api.NotFoundException;
import com.sun.jersey.api.view.ImplicitProduces;
import com.sun.jersey.api.view.Viewable;

import cz.talretro.api.BundleAccessor;
import cz.talretro.api.DataType;
import cz.talretro.api.UnauthorizedException;
import cz.talretro.net.connector.ServerVariables;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.net.server.action.OwnUrlable;
import cz.talretro.net.server.http.HttpParams;
import cz.talretro.net.server.http.JerseyConfig;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.vo.WebDavObj;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ImplicitProduces({ MediaType.TEXT_HTML })
@XmlRootElement(name = "settings")
public class SettingsResource extends AbstractResource<WebDavObj> implements Documentable, OwnUrlable {

	private static final Logger LOG = LoggerFactory.getLogger(SettingsResource.class);

	@Override
	public Collection<WebDavObj> getWebDavList() {
		return Collections.emptyList();
	}

	private BundleAccessor bundleAccessor;

	@Override
	public String getName() {
		// The title comes from the resource bundle, so it fails if the no-argument constructor
		// left bundleAccessor null.
		return "!!!" + bundleAccessor.getDialogTitle("setting.title");
	}

	@Override
	public String getShortName() {
		return "setting.goBack";
	}

	public SettingsResource(SecurityContext securityContext, BundleAccessor bundleAccessor) {
		super(securityContext);
		this.bundleAccessor = bundleAccessor;
	}

	// This constructor leaves bundleAccessor unset; only getters that don't use it are usable on
	// such an instance.
	public SettingsResource() {
	}

	@Override
	public Collection<DataType> getSupportedFormats() {
		return new ArrayList<DataType>(Arrays.asList(DataType.xml, DataType.json));
	}

	public BundleAccessor getBundleAccessor() {
		return bundleAccessor;
	}

	@XmlElement(name = "setting")
	public List<SettingResource> getList() {
		List<SettingResource> variables = new ArrayList<SettingResource>();
		// Walks the enum constants in declaration order and skips hidden ones. Each call reads the
		// stored values from the database again, so the list reflects the current settings.
		for (ServerVariables var : ServerVariables.values()) {
			if (DatabaseManagerFactory.instance().getVariables().getVariableVisible(getSecurityContext(), var)) {
				Object value = var.getVariableValue(DatabaseManagerFactory.instance().getCentralServerDatabase().readDbSetting(var));
				variables.add(new SettingResource(getSecurityContext(), var, value));
			}
		}
		return variables;

	}

	@GET
	@Produces({ MediaType.TEXT_HTML })
	public Response getHtml() {
		return Response.ok().variant(JerseyConfig.HTML_TEXT_VARIANT)
				.entity(new Viewable("/cz/talretro/net/server/services/SettingsResource/index", this)).build();
	}

	@GET
	public SettingsResource getXML() {
		return this;
	}

	// method getGroup is called only when ID is filled
	@Path("/{key}")
	public SettingResource getGroup(@PathParam("key") String key, @Context UriInfo uriInfo, @Context SecurityContext securityContext) {
		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();

		ServerVariables var = ServerVariables.safeValueOf(key);
		// An unknown key and a hidden setting both produce 404, so a caller can't tell a hidden
		// setting from a missing one.
		if (var == null || !DatabaseManagerFactory.instance().getVariables().getVariableVisible(securityContext, var)) {
			throw new NotFoundException(uriInfo.getRequestUri());
		}
		Object value = var.getVariableValue(DatabaseManagerFactory.instance().getCentralServerDatabase().readDbSetting(var));
		return new SettingResource(securityContext, var, value);
	}

	@Override
	public URI getOwnURI(UriInfo uriInfo) {
		return UriBuilder.fromPath("/setting").buildFromEncoded();
	}

	@PUT
	public Response setSetting(@Context UriInfo uriInfo, @Context HttpServletRequest request, @Context HttpParams httpParams,
			@Context SecurityContext securityContext, @Context MyUriBuilder myUriBuilder) {
		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		// The permission check happens before any write, so an unauthorized caller changes
		// nothing.
		checkManageAll(user);
		String actor = user.getName();
				
		// Only editable variables are considered. A variable with no matching request parameter
		// keeps its stored value. A present parameter is converted and stored as its string form,
		// or as null when the conversion yields null.
		for (ServerVariables var : ServerVariables.values()) {
			if (DatabaseManagerFactory.instance().getVariables().getVariableEditable(securityContext, var)) {
				String paramValue = request.getParameter(var.name());
				if (paramValue != null) {
					Object val = var.getVariableValue(paramValue);
					DatabaseManagerFactory.instance().getCentralServerDatabase()
							.putDbSetting(var, val != null ? val.toString() : null);
					// Logs the raw parameter text, not the converted value that was stored.
					LOG.info("setSetting: {} = {} (actor: '{}')", new Object[]{var, paramValue, actor});
				}
			}
		}

		// Answers 201 Created pointing at /setting, whether or not any setting was actually
		// written.
		URI uri = myUriBuilder.fromPath("/setting").build();
		return Response.created(uri).build();
	}
	
	@POST
	public Response setSettingPost(@Context UriInfo uriInfo, @Context HttpServletRequest request, @Context HttpParams httpParams,
			@Context SecurityContext securityContext, @Context MyUriBuilder myUriBuilder) {
		// Lets clients limited to POST, such as plain HTML forms, perform exactly the same update
		// as PUT.
		return setSetting(uriInfo, request, httpParams, securityContext, myUriBuilder);
	}
	
	// Throws UnauthorizedException unless the user has the manage-all flag; setSetting depends on
	// this before it writes.
	static void checkManageAll(TalreTroPrincipal user) {
		if (!user.getUserInfo().isManageAll()) {
			throw new UnauthorizedException();
		}
	}
}
