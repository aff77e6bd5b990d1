package cz.talretro.net.server.services.cloud;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.HostAndPort;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.cloud.Cloud;
import cz.talretro.net.server.cloud.DatabasesAndRolesRenamer;
import cz.talretro.net.server.cloud.DbServerPools;
import cz.talretro.net.server.cloud.InstanceAwareDbNameMangling;
import cz.talretro.net.server.database.DbNameMangling;
import cz.talretro.net.server.database.OverridingDbConnConfig;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.service.WSBusinessException;

import java.net.URI;
import java.util.List;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The Class DbServerPoolResource.
 */
@ImplicitProduces("text/html")
@XmlRootElement(name="dbServerPools")
public class DbServerPoolResource {

	/** The security context. */
	protected SecurityContext securityContext;
	
	/** The pools. */
	protected DbServerPools pools;
	
	/** The pool. */
	protected DbServerPoolInfo pool;
	
	/**
	 * Instantiates a new db server pool resource.
	 * 
	 * @param securityContext
	 *            the security context
	 * @param pools
	 *            the pools
	 * @param pool
	 *            the pool
	 */
	public DbServerPoolResource(
			SecurityContext securityContext,
			DbServerPools pools,
			DbServerPoolInfo pool)
	{
		this.securityContext = securityContext;
		this.pools = pools;
		this.pool = pool;
	}

	/**
	 * Instantiates a new db server pool resource.
	 */
	public DbServerPoolResource() {
	}

	/**
	 * Gets the pool.
	 * 
	 * @return the pool
	 */
	@XmlElement(name="dbServerPool")
	public DbServerPoolInfo getPool() {
		return pool;
	}
	
	
	/**
	 * Gets the xML.
	 * 
	 * @return the xML
	 */
	@GET
	public DbServerPoolResource getXML() {
		// Returning the resource itself makes JAXB write it under the root "dbServerPools", with
		// this single pool as one "dbServerPool" element.
		return this;
	}

    /**
     * Update db server pool.
     * 
     * @param setMaster the set master
     * @param addSlaves the add slaves
     * @param setPrecreateCount the set precreate count
     * @param myUriBuilder the my uri builder
     * @return the response
     */
    @PUT
    public Response updateDbServerPool(
            @QueryParam("set-master") String setMaster,
            @QueryParam("add-slave") Set<String> addSlaves,
            @QueryParam("set-precreate-count") Integer setPrecreateCount,
            @Context MyUriBuilder myUriBuilder) {
        // Server authentication is checked once, in the DbServerPoolsResource constructor, which
        // runs before getPool hands out this sub-resource.
        TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
        DbServerPoolUpdate dspu = new DbServerPoolUpdate();
        // The id comes from the pool resolved from the path, so query parameters cannot redirect
        // the update to another pool.
        dspu.id = pool.getId(); 
        dspu.setMaster = setMaster;
        // JAX-RS gives an empty set when no add-slave parameter is sent. Absent set-master or
        // set-precreate-count arrive as null.
        dspu.addSlaves = addSlaves;
        dspu.setPrecreateCount = setPrecreateCount;
        try {
            pools.update(dspu, user);
        } catch (WSBusinessException e) {
            // Business-rule failures become 400, with the exception message as the body.
            return Response.status(Status.BAD_REQUEST).entity(e.getMessage())
                    .build();
        }
        // An update also answers 201 Created, with a Location that points back at this same pool.
        URI uri = myUriBuilder.fromPath("/db-pools/{id}").build(pool.getId());
        return Response.created(uri).build();
    }

    /**
     * Simulate PUT with POST.
     * 
     * @param setMaster the set master
     * @param addSlaves the add slaves
     * @param setPrecreateCount the set precreate count
     * @param myUriBuilder the my uri builder
     * @return the response
     */
    @POST
    public Response updateDbServerPoolPost(
            @QueryParam("set-master") String setMaster,
            @QueryParam("add-slave") Set<String> addSlaves,
            @QueryParam("set-precreate-count") Integer setPrecreateCount,
            @Context MyUriBuilder myUriBuilder) {
        // POST alias for clients that cannot send PUT; the behaviour is identical.
        return updateDbServerPool(setMaster, addSlaves, setPrecreateCount,
                myUriBuilder);
    }

    /**
     * Rename dbs and roles.
     * 
     * @param dbServerAddr the db server addr
     * @param instance the instance
     * @throws WSBusinessException the wS business exception
     */
    private void renameDbsAndRoles(String dbServerAddr, String instance)
            throws WSBusinessException {
        HostAndPort dbServer = HostAndPort.from(dbServerAddr);
        // Connects to the given host and port in place of the default configured server. Database
        // names are resolved through the instance-aware mangling.
        DbNameMangling nameMangling = new InstanceAwareDbNameMangling(
                Cloud.instanceRegistry());
        OverridingDbConnConfig dbServerConnConfig =
            new OverridingDbConnConfig(
                dbServer.getHost(),
                dbServer.getPort(),
                nameMangling,
                DatabaseManagerFactory.instance().getDbConnConfig());
        // Renames the databases and roles of this pool for one instance, on one server.
        new DatabasesAndRolesRenamer(pool.getId(), instance, dbServerConnConfig).go();
    }

    /**
     * Enable name mangling.
     * 
     * @param securityContext the security context
     * @param myUriBuilder the my uri builder
     * @return the response
     */
    @PUT
    @Path("/enable-name-mangling")
    public Response enableNameMangling(
            @Context SecurityContext securityContext,
            @Context MyUriBuilder myUriBuilder) {
        // Uses the per-request injected context, not the field, and answers 403 unless the caller
        // is server-authenticated.
        TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
        if (!user.isServerAuth()) {
            return Response.status(Status.FORBIDDEN).build();
        }
        // Already enabled answers 409, so the renaming is never run a second time.
        if (pool.isHasNameMangling()) {
            return Response.status(Status.CONFLICT).build();
        }
        List<InstanceInfo> instances = Cloud.instanceRegistry().findByDbServerPool(pool.getId());
        // Renaming takes a single instance id, so a pool shared by several instances is refused
        // before anything is changed.
        if (instances.size() > 1) {
            return Response.status(Status.BAD_REQUEST).entity("More than one instance for this DB server pool").build();
        }
        try {
            // With no instance on the pool, only the flag is switched and nothing is renamed.
            if (!instances.isEmpty()) {
                String instance = instances.get(0).getId();
                renameDbsAndRoles(pool.getMaster(), instance);
                // Order is master first, then each slave, each over its own connection.
                for (String slave: pool.getSlaves()) {
                    renameDbsAndRoles(slave, instance);
                }
            }
            // Name mangling is enabled once every server is renamed. If a rename throws, the flag
            // stays off, so the request can be repeated; servers already renamed are skipped then.
            pools.enableNameMangling(pool.getId(), user);
        } catch (WSBusinessException e) {
            // Here a business failure answers 500, unlike the 400 in updateDbServerPool.
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
        return Response.ok().build();
    }
    
    /**
     * Simulate PUT with POST.
     * 
     * @param securityContext the security context
     * @param myUriBuilder the my uri builder
     * @return the response
     */
    @POST
    @Path("/enable-name-mangling")
    public Response enableNameManglingPost(
            @Context SecurityContext securityContext,
            @Context MyUriBuilder myUriBuilder) {
        return enableNameMangling(securityContext, myUriBuilder);
    }

}
