/*
 * Serves the license operations of one group as a JAX-RS sub-resource. Upload and delete work
 * directly on the stored license. The other endpoints forward to a LicenseGroupHelper that the
 * constructor builds once from the configuration, group, database and login manager. Per-group
 * actions pass the caller's security context and an optional dry-run flag to the helper, while the
 * two description endpoints go through callGlobalLicenseApi with only their query values. Every
 * POST variant delegates to its PUT counterpart (or to uploadLicense), so both verbs share the
 * same checks.
 */
package cz.talretro.net.server.services;

import static cz.talretro.util.WSUtils.WSMap.of;

import cz.talretro.api.ServerConfiguration;
import cz.talretro.api.UnauthorizedException;
import cz.talretro.net.server.cloud.Cloud;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.login.UserLoginManager;
import cz.talretro.net.server.services.LicenseGroupHelper.HttpMethod;
import cz.talretro.net.server.services.data.LicenseWrapper;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.WSUtils.WSMap;
import cz.talretro.vo.GroupInfo;
import cz.talretro.vo.license.License;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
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
import javax.ws.rs.core.UriInfo;

import org.json.JSONException;

public class GroupLicenseResource extends LicenseWrapper {
    public static final String PATH_ORDER_ACCCOUNT_OFFICE = "order-account-office";
    /**
     * Query name of the dry-run flag; a missing flag binds to the primitive default false, so
     * calls without it run for real.
     */
    public static final String PARAM_DRY_RUN = "dry-run";
    
    /**
     * Built once per resource instance and bound to this group; every forwarded license call goes
     * through it.
     */
    private final LicenseGroupHelper licenseGroupHelper;
    private GroupInfo group;
    private CentralServerDatabase csDatabase;

    public GroupLicenseResource(License data, ServerConfiguration serverConfig, CentralServerDatabase csDatabase,
    		UserLoginManager userLoginManager, SecurityContext securityContext, GroupInfo group) {
        super(data, securityContext);
    	// The helper gets the same group and database that are stored below, so direct database
    	// changes and helper calls act on one group.
    	this.licenseGroupHelper = new LicenseGroupHelper(serverConfig, group, csDatabase, userLoginManager);
        this.group = group;
        this.csDatabase = csDatabase;
    }

    @PUT
    public Response uploadLicense(byte[] licenseDataBytes, @Context UriInfo uriInfo, 
    		@Context SecurityContext securityContext) throws WSBusinessException {
    	// The principal must be a TalreTroPrincipal; any other principal type fails here with a
    	// ClassCastException before any check runs.
    	TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
        // License management rights are checked before the cloud rule and before the bytes are
        // touched.
        GroupsResource.checkLicenseMgmt(user);

		// In the cloud, a change is allowed only for test-cloud users or server-authenticated
		// principals; outside the cloud this check is skipped entirely.
		if (Cloud.isCloud() && !Cloud.isTestCloud(user.getUserInfo()) && !user.isServerAuth()) {
            throw new UnauthorizedException("You are not allowed to change license in cloud.");
        }

		// The raw request body is handed to the helper unparsed, together with the caller.
		licenseGroupHelper.changeLicense(licenseDataBytes, user);

		// Answers 201 Created, with the request URI itself as the Location.
		return Response.created(uriInfo.getRequestUri()).build();	    	
	}

    /**
     * The same as {@link #uploadLicense(byte[], UriInfo, SecurityContext)} 
     * but as HTTP POST method.
     */
    @POST
    public Response uploadLicensePost(byte[] licenseDataBytes, @Context UriInfo uriInfo, 
    		@Context SecurityContext securityContext) throws WSBusinessException {    	
    	// Delegating keeps the rights and cloud checks in one place for both verbs.
    	return uploadLicense(licenseDataBytes, uriInfo, securityContext);
    }

    @DELETE
    public Response deleteLicense(@Context SecurityContext securityContext) {
    	TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		GroupsResource.checkLicenseMgmt(user);

        // Passing null stores no license for this group; CsLicenseHelper is then told about the
        // same group id, after the database write.
        csDatabase.changeLicense(null, group.getId());
        CsLicenseHelper.needRefresh(group.getId());
        return Response.ok().build();
    }

	@POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("add-user")
    public Response addUser(@QueryParam("count") @DefaultValue("1") int count,
    		@QueryParam(PARAM_DRY_RUN) boolean dryRun, @Context SecurityContext securityContext) 
    				throws WSBusinessException, URISyntaxException, IOException, InterruptedException {
     	
    	// count defaults to 1 when absent; zero or negative values, e.g. count=0, are rejected
    	// before the helper is called.
    	if (count <= 0) {
    		throw new WSBusinessException("Count must be greater than 0.");
    	}
    	return licenseGroupHelper.callAddUser(securityContext, dryRun, count);
    }
	
	/**
	 * Calls the license API "add-api" action for this group.
	 */
	@POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("add-api")
    public Response addApi(@QueryParam(PARAM_DRY_RUN) boolean dryRun, 
    		@Context SecurityContext securityContext) 
    				throws WSBusinessException, URISyntaxException, IOException, InterruptedException {
     	
    	// The action name is passed as a plain string to the shared callLicenseApi, together with
    	// the dry-run flag.
    	return licenseGroupHelper.callLicenseApi(securityContext, HttpMethod.POST, "add-api", dryRun);
    }
	
	/**
	 * same as {@link #addApi(boolean, SecurityContext)}, only addRRLP instead
	 */
	@POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("add-rrlp")
    public Response addRrlp(@QueryParam(PARAM_DRY_RUN) boolean dryRun, 
    		@Context SecurityContext securityContext) 
    				throws WSBusinessException, URISyntaxException, IOException, InterruptedException {
     	
    	return licenseGroupHelper.callLicenseApi(securityContext, HttpMethod.POST, "add-rrlp", dryRun);
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("company-info")
    public Response getCompanyInfo(@Context SecurityContext securityContext) throws WSBusinessException, URISyntaxException, IOException, InterruptedException {
    	// Uses the overload without a dry-run flag, since reading company info has no dry-run
    	// form.
    	return licenseGroupHelper.callLicenseApi(securityContext, HttpMethod.GET, "company-info");
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
	@Path("company-info")
	public Response putCompanyInfo(InputStream is, @Context SecurityContext securityContext) 
			throws WSBusinessException, IOException, InterruptedException {

    	// The JSON body stream is forwarded as is, with null for the dry-run argument and an empty
    	// query map.
    	return licenseGroupHelper.callLicenseApi(securityContext, HttpMethod.PUT, "company-info", 
    			null, is, WSMap.of());
	}
  
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("payment-info")
	public Response getLicenseInfo(@Context SecurityContext securityContext) throws WSBusinessException, IOException, InterruptedException {
    	
    	// Reads the payment-info action with GET and no body or query values.
    	return licenseGroupHelper.callLicenseApi(securityContext, HttpMethod.GET, "payment-info");    	
    }    

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("rrlp-info")
    public Response getRrlpInfo(@Context SecurityContext securityContext) throws WSBusinessException, IOException, InterruptedException {
    	// Passes null where the other group actions pass the security context; the securityContext
    	// parameter is not forwarded.
    	return licenseGroupHelper.callLicenseApi(null, HttpMethod.GET, "rrlp-info");
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("license-variants-description")
    public Response getLicenseDescription( 
    		@QueryParam("lang") String lang,
    		@QueryParam("recurrence") String recurrence,
    		@QueryParam("currency") String currency,
    		@QueryParam("validOn") String validOn,
    		@Context SecurityContext securityContext) throws IOException, InterruptedException {

    	// Goes to the global API with no group or caller; absent query parameters stay null in the
    	// map, e.g. only lang=en leaves recurrence, currency and validOn null.
    	return licenseGroupHelper.callGlobalLicenseApi(HttpMethod.GET, "description",
    			of("lang", lang).and("recurrence", recurrence).and("currency", currency)
					.and("validOn", validOn));
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("extended-support-variants-description")
    public Response getRrlpDescription( 
    		@QueryParam("lang") String lang,
    		@QueryParam("recurrence") String recurrence,
    		@QueryParam("licenseVariant") String variant,    		
    		@QueryParam("count") Integer count,
    		@QueryParam("currency") String currency,
    		@QueryParam("validOn") String validOn,
    		@Context SecurityContext securityContext) throws IOException, InterruptedException {

    	// The incoming licenseVariant parameter is sent on as variant; count is an Integer, so an
    	// absent count stays null rather than 0.
    	return licenseGroupHelper.callGlobalLicenseApi(HttpMethod.GET, "extended-support/description",
    			of("lang", lang).and("recurrence", recurrence).and("variant", variant).and("count", count)
					.and("currency", currency).and("validOn", validOn));
    }
    
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("order")
    public Response orderLicense(InputStream is, @QueryParam("variant") String variant,
    		@QueryParam("recurrence") String recurrence,
    		@QueryParam("users") int users,
    		@QueryParam("activateAPI") boolean activateAPI,
    		@QueryParam("activateRRLP") boolean activateRRLP,
    		@QueryParam("promoCode") String promoCode, 
    		@QueryParam(PARAM_DRY_RUN) boolean dryRun, 
    		@Context SecurityContext securityContext) throws WSBusinessException, IOException, InterruptedException {

    	// users binds to 0 and the activate flags to false when absent; these values are sent in
    	// the query map, and the body stream is forwarded unread.
    	return licenseGroupHelper.callLicenseApi(securityContext, HttpMethod.PUT, "order", dryRun, is, of("variant", 
    			variant).and("recurrence", recurrence).and("users", users).and("activateAPI", activateAPI)
    			.and("activateRRLP", activateRRLP).and("promoCode", promoCode));
	}
	
    /**
     * same as {@link #orderLicense(InputStream, String, String, int, boolean, boolean, String, boolean, SecurityContext)},
     * but as Http POST method
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("order")
    public Response orderLicensePost(InputStream is, @QueryParam("variant") String variant,
    		@QueryParam("recurrence") String recurrence,
    		@QueryParam("users") int users,
    		@QueryParam("activateAPI") boolean activateAPI,
    		@QueryParam("activateRRLP") boolean activateRRLP,
    		@QueryParam("promoCode") String promoCode,
    		@QueryParam(PARAM_DRY_RUN) boolean dryRun,
    		@Context SecurityContext securityContext) throws WSBusinessException, IOException, InterruptedException {

    	// Same parameters in the same order, so both verbs place identical orders.
    	return orderLicense(is, variant, recurrence, users, activateAPI, activateRRLP, promoCode, dryRun,
    			securityContext);
	}  
    
	@PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PATH_ORDER_ACCCOUNT_OFFICE)
	public Response orderAccountOffice(@QueryParam(PARAM_DRY_RUN) boolean dryRun, 
    		@Context SecurityContext securityContext) throws JSONException, IOException, InterruptedException {
		
		// All request data besides dry-run comes from the group and caller held by the helper.
		return licenseGroupHelper.callOrderAccountOffice(securityContext, dryRun);
	}
    
    /**
     * same as {@link #orderAccountOffice(boolean, SecurityContext)},
     * but as Http POST method
     */
	@POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PATH_ORDER_ACCCOUNT_OFFICE)
	public Response orderAccountOfficePost(@QueryParam(PARAM_DRY_RUN) boolean dryRun, 
    		@Context SecurityContext securityContext) throws JSONException, IOException, InterruptedException {
		
		// Shares the PUT handler, so a POST order behaves identically.
		return orderAccountOffice(dryRun, securityContext);
	}


}
