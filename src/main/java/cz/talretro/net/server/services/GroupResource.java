/*
 * Exposes one group as a JAX-RS resource at /g/{id}. It renders an HTML view or marshals itself to
 * XML or JSON, where the group appears as the "group" element. The /license path is handed to a
 * GroupLicenseResource created through FlexiContainer with the group's application license.
 * Updates save the name locally and, when a cloud license API is configured, push name and license
 * details through LicenseGroupHelper; delete removes the group from the central database.
 */
package cz.talretro.net.server.services;

import com.sun.jersey.api.view.ImplicitProduces;
import com.sun.jersey.api.view.Viewable;

import cz.talretro.api.DataType;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.net.server.action.OwnUrlable;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.http.JerseyConfig;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.login.UserLoginManager;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.WSUtils;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.GroupInfo;
import cz.talretro.vo.WebDavObj;
import cz.talretro.vo.license.License;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jersey implicit views make text/html requests render a template with this object as the model.
 */
@ImplicitProduces("text/html")
@XmlRootElement(name = "groups")
public class GroupResource extends AbstractResource<WebDavObj> implements Documentable, OwnUrlable {
	
	private static final Logger LOG = LoggerFactory.getLogger(GroupResource.class);
	
	private ServerConfiguration serverConfig;
	/**
	 * Wrapper around the group; getGroupInfo() yields the GroupInfo that the database updates and
	 * the license helper work on.
	 */
	private GroupsResource.MyGroupInfo group;
	private UserLoginManager userLoginManager;

	@Override
	public String getName() {
		return group.getName();
	}
	
	@Override
	public String getShortName() {
		return "groups.goBack";
	}
	
	public GroupResource(ServerConfiguration serverConfig, SecurityContext securityContext, 
			GroupsResource.MyGroupInfo group, UserLoginManager userLoginManager) {
		super(securityContext);
		this.serverConfig = serverConfig;
		this.group = group;
		this.userLoginManager = userLoginManager;
	}

	public GroupResource() {}
	
	@Override
	public Collection<DataType> getSupportedFormats() {
		// Returns a new mutable list on each call, so callers may change it.
		return new ArrayList<DataType>(Arrays.asList(DataType.xml, DataType.json));
	}
	
	@GET
    @Produces(MediaType.TEXT_HTML)
    public Response getHtml() {
		// The template path names the view, and this resource is passed as its model.
		return Response
				.ok()
				.variant(JerseyConfig.HTML_TEXT_VARIANT)
				.entity(new Viewable("/cz/talretro/net/server/services/GroupResource/index", this))
				.build();
    }

	@GET
	public GroupResource getXML() {
		// Returning this lets the XML/JSON providers marshal the object, with the group written by
		// getGroup().
		return this;
	}
	
	@XmlElement(name="group")
	public GroupsResource.MyGroupInfo getGroup() {
		return group;
	}
	
	@Override
	public URI getOwnURI(UriInfo uriInfo) {
		// The URI is built from the group id alone, and the given UriInfo is not used;
		// buildFromEncoded keeps the id from being percent-encoded again.
		return UriBuilder.fromPath("/g/{0}").buildFromEncoded(group.getId());
	}
	
	@Path("/license")
	public GroupLicenseResource getLicense() throws VerificatorException {
		// The application license is looked up per request for this group id and passed to the
		// child resource.
		final License license = CsLicenseHelper.instance(group.getId()).getApplicationLicense();
		// The child container is seeded with the license, security context and GroupInfo, and
		// createComponent builds the license resource inside it.
		return (GroupLicenseResource) FlexiContainer
				.getChildContainer(license, getSecurityContext(), group.getGroupInfo() )
				.createComponent(GroupLicenseResource.class);
	}
		
	@Override
	public Collection<WebDavObj> getWebDavList() {
		return Collections.emptyList();
	}
	
	@PUT
	public Response updateGroup(@QueryParam("nazev") String nazev, @QueryParam("variant") String variant, 
			@QueryParam("email") String email, @QueryParam("ico") String ico, 
			@Context SecurityContext securityContext, @Context MyUriBuilder myUriBuilder) 
					throws WSBusinessException, IOException, InterruptedException {

		
		final TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
        GroupsResource.checkLicenseMgmt(user);
		
        // kontrola dostupnosti dane featury
        if (!StringUtils.isAllBlank(variant, email, ico)) {
        	// Setting variant, email or ico needs the extra group feature; a rename alone passes
        	// with license management rights only.
        	GroupsResource.checkLicenceGroupFeature(user);
        }
        
		final CentralServerDatabase csDatabase = DatabaseManagerFactory.instance().getCentralServerDatabase();
        GroupInfo groupInfo = group.getGroupInfo();

        // The name is saved locally when given, or always when no cloud license API exists; in the
        // latter case even a blank name is trimmed and validated.
        if (WSStringUtils.isNotBlank(nazev) || !isCloudLicenseAvailable()) {
        	// uprava jen jmena nebo jde o onPremise verzi
        	nazev = WSStringUtils.trim(nazev);
            GroupsResource.validateGroupName(nazev, csDatabase, group.getGroupInfo());
            groupInfo.setNazev(nazev);
            csDatabase.createOrUpdateGroup(groupInfo, user);            
         }
        
        // Cloud update example: with the API configured, an empty nazev and an email given, the
        // local rename is skipped and only the sublicense is updated; default groups never reach
        // the API.
        if (!StringUtils.isAllBlank(nazev, variant, email, ico) && isCloudLicenseAvailable() && 
        		!csDatabase.isDefaultGroup(group.getGroupInfo().getId())) {
        	// update sublicence on Cloud flexi license API 
    		final LicenseGroupHelper licenseGroupHelper = new LicenseGroupHelper(serverConfig, groupInfo, csDatabase, userLoginManager);
        	// nazev here is the trimmed value whenever the first branch ran.
        	Response response = licenseGroupHelper.callUpdateSublicense(securityContext, nazev, variant, email, ico);
        	// A non-OK answer is returned unchanged, but a local rename made above stays saved.
        	if (response.getStatus() != Response.Status.OK.getStatusCode()) {
        		return response;
        	}
        }
		final URI uri = myUriBuilder.fromPath("/g/{id}").build(groupInfo.getId());
		// Success answers 201 Created with the group's /g/{id} URI as the Location.
		return Response.created(uri).build();
	}

	/**
	 * talretro serveru bezi v cloudu a je nastavena adresa LicenseGate API
	 */
	private boolean isCloudLicenseAvailable() {
		// Both conditions are needed: running in the cloud and having a flexi license API URL
		// configured.
		return WSUtils.isCloud() && serverConfig.getFlexiLicensesApiUrl() != null;
	}
	
	/**
	 * same as {@link #updateGroup(String, String, String, String, SecurityContext, MyUriBuilder)},
     * but as Http POST method
	 */
	@POST
	public Response updateGroupPost(@QueryParam("nazev") String nazev, @QueryParam("variant") String variant, 
			@QueryParam("email") String email, @QueryParam("ico") String ico, 
			@Context SecurityContext securityContext, @Context MyUriBuilder myUriBuilder) 
					throws WSBusinessException, IOException, InterruptedException {
		
		// Delegates so POST and PUT share the same checks and update order.
		return updateGroup(nazev, variant, email, ico, securityContext, myUriBuilder);
	}

    @DELETE
    public Response deleteGroup(@Context SecurityContext securityContext) {
    	TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		// License management rights are checked before the database is touched.
		GroupsResource.checkLicenseMgmt(user);
        
        final CentralServerDatabase csDatabase = DatabaseManagerFactory.instance().getCentralServerDatabase();
        // The group is deleted by id, and the acting user is passed along.
        csDatabase.deleteGroup(group.getId(), user);
              
        return Response.ok().build();
    }

}
