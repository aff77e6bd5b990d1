package cz.talretro.net.server.services.cloud;

import com.sun.jersey.api.NotFoundException;
import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.UnauthorizedException;
import cz.talretro.net.server.cloud.DbServerPools;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.service.WSBusinessException;

import java.net.URI;
import java.util.Collection;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The Class DbServerPoolsResource.
 */
@ImplicitProduces("text/html")
@XmlRootElement(name="dbServerPools")
public class DbServerPoolsResource {

	/** The security context. */
	protected SecurityContext securityContext;
	
	/** The uri info. */
	protected UriInfo uriInfo;
	
	/** The pools. */
	protected DbServerPools pools;
	
	/**
	 * Instantiates a new db server pools resource.
	 * 
	 * @param securityContext
	 *            the security context
	 * @param uriInfo
	 *            the uri info
	 * @param dbServerPools
	 *            the pools
	 */
	public DbServerPoolsResource(
			SecurityContext securityContext,
			UriInfo uriInfo,
			DbServerPools dbServerPools)
	{
		if (dbServerPools == null) {
			// A null pool registry answers 404 for the whole collection. This happens before any
			// authentication check.
			throw new NotFoundException(uriInfo.getRequestUri());
		}
		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		// Non-server principals are rejected while the resource is being built. Every method here
		// and every pool sub-resource therefore requires server authentication.
		checkPoolsMgmt(user);
		
		this.securityContext = securityContext;
		this.uriInfo = uriInfo;
		this.pools = dbServerPools;
	}

	/**
	 * Instantiates a new db server pools resource.
	 */
	public DbServerPoolsResource() {
	}

	/**
	 * Gets the list.
	 * 
	 * @return the list
	 */
	@XmlElement(name="dbServerPool")
	public Collection<DbServerPoolInfo> getList() {
		return pools.getAll();
	}

	
	/**
	 * Gets the pool.
	 * 
	 * @param poolId
	 *            the pool id
	 * @return the pool
	 */
	@Path("/{poolId}")
	public DbServerPoolResource getPool(@PathParam("poolId") String poolId) {
		// An unknown pool id answers 404 with the request URI.
		DbServerPoolInfo pool = pools.getById(poolId);
		if (pool == null) {
			throw new NotFoundException(uriInfo.getRequestUri());
		}
		return new DbServerPoolResource(securityContext, pools, pool);
	}
	
	/**
	 * Gets the xML.
	 * 
	 * @return the xML
	 */
	@GET
	public DbServerPoolsResource getXML() {
		return this;
	}

	/**
	 * Creates the db server pool.
	 * 
	 * @param id
	 *            the id
	 * @param master
	 *            the master
	 * @param slaves
	 *            the slaves
	 * @param precreateCount
	 *            the precreate count
	 * @param myUriBuilder
	 *            the my uri builder
	 * @return the response
	 */
	@PUT
	public Response createDbServerPool(
			@QueryParam("id") String id,
			@QueryParam("master") String master,
			@QueryParam("slave") Set<String> slaves,
			@QueryParam("precreate-count") Integer precreateCount,
			@Context MyUriBuilder myUriBuilder)
	{
		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		DbServerPoolInfo dspi = new DbServerPoolInfo();
		dspi.setId(id);
		dspi.setMaster(master);
		// JAX-RS gives an empty set when no slave parameter is sent, so a pool with no slaves gets
		// an empty array.
		dspi.setSlaves(slaves.toArray(new String[slaves.size()]));
		// A missing precreate-count defaults to 0.
		dspi.setPrecreateCount(precreateCount != null ? precreateCount : 0);
		try {
			pools.create(dspi, user);
		} catch (WSBusinessException e) {
            return Response.status(Status.BAD_REQUEST).entity(e.getMessage()).build();
		}
		// The Location uses the id as supplied in the query.
		URI uri = myUriBuilder.fromPath("/db-pools/{id}").build(dspi.getId());
        return Response.created(uri).build();
	}
	
	/**
	 * Simulate PUT with POST.
	 * 
	 * @param id
	 *            the id
	 * @param master
	 *            the master
	 * @param slaves
	 *            the slaves
	 * @param precreateCount
	 *            the precreate count
	 * @param myUriBuilder
	 *            the my uri builder
	 * @return the response
	 */
	@POST
	public Response createDbServerPoolPost(
			@QueryParam("id") String id,
			@QueryParam("master") String master,
			@QueryParam("slave") Set<String> slaves,
			@QueryParam("precreate-count") Integer precreateCount,
            @Context MyUriBuilder myUriBuilder)
	{
		// POST alias for clients that cannot send PUT.
		return createDbServerPool(id, master, slaves, precreateCount, myUriBuilder);
	}

    /**
     * Check that the user trying to manage DB server pools is a server.
     * 
     * @param user
     *            the user
     */
    private static void checkPoolsMgmt(TalreTroPrincipal user) {
        if (!user.isServerAuth()) {
            // Thrown rather than returned, because this runs inside the constructor, where no
            // Response can be returned.
            throw new UnauthorizedException();
        }
    }
	
}
