/*
 * JAX-RS resource for the collection of application server pools, built for each request with the
 * caller's security context. The constructor answers 404 when no AppServerPools is given and
 * rejects any principal that is not server-authenticated, so the methods run only for such
 * callers. GET writes the full pool list. A path segment selects one pool and hands it to
 * AppServerPoolResource. PUT or POST creates a pool from an id and a server list.
 */
package cz.talretro.net.server.services.cloud;

import com.sun.jersey.api.NotFoundException;
import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.HostAndPort;
import cz.talretro.api.UnauthorizedException;
import cz.talretro.net.server.cloud.AppServerPools;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.service.WSBusinessException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "appServerPools")
@ImplicitProduces("text/html")
public class AppServerPoolsResource {

	protected SecurityContext securityContext;
	protected UriInfo uriInfo;
	protected AppServerPools pools;

	public AppServerPoolsResource(SecurityContext securityContext, UriInfo uriInfo, AppServerPools pools) {
		// This is checked before the principal, so a missing pool registry yields 404 rather than
		// an authorization error.
		if (pools == null)
			throw new NotFoundException(uriInfo.getRequestUri());

		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		checkPoolsMgmt(user);

		this.securityContext = securityContext;
		this.uriInfo = uriInfo;
		this.pools = pools;
	}

	public AppServerPoolsResource() {
	}

	@XmlElement(name = "appServerPool")
	public Collection<AppServerPoolInfo> getList() {
		return pools.getAll();
	}

	/**
	 * An unknown pool id gives 404 naming the current request URI. A known one gets a sub-resource
	 * that shares this object's context and registry.
	 */
	@Path("/{poolId}")
	public AppServerPoolResource getPool(@PathParam("poolId") String poolId) {
		AppServerPoolInfo pool = pools.getById(poolId);
		if (pool == null)
			throw new NotFoundException(uriInfo.getRequestUri());
		return new AppServerPoolResource(securityContext, pools, pool);
	}

	@GET
	public AppServerPoolsResource getXML() {
		return this;
	}

	@PUT
	public Response createAppServerPool(
			@QueryParam("id") String id,
			@QueryParam("server") Set<String> servers,
			@Context MyUriBuilder myUriBuilder) throws WSBusinessException {

		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();

		// Each server string is parsed by HostAndPort.from into its own AppServerInfo, so the size
		// of the set fixes the length of the array. For example, two distinct server parameters
		// give a two-element array.
		AppServerPoolInfo aspi = new AppServerPoolInfo();
		aspi.setId(id);
		List<AppServerInfo> serverInfos = new ArrayList<AppServerInfo>();
		for (String server : servers) {
			AppServerInfo serverInfo = new AppServerInfo();
			serverInfo.setHostAndPort(HostAndPort.from(server));
			serverInfos.add(serverInfo);
		}
		aspi.setServers(serverInfos.toArray(new AppServerInfo[serverInfos.size()]));

		// Business rejections give 400 with the exception message. Success is 201 with the
		// location /app-pools/{id}, built from the id stored on the new pool.
		try {
			pools.create(aspi, user);
		} catch (WSBusinessException e) {
			return Response
					.status(Response.Status.BAD_REQUEST)
					.entity(e.getMessage())
					.build();
		}

		URI uri = myUriBuilder.fromPath("/app-pools/{id}").build(aspi.getId());
		return Response.created(uri).build();
	}

	@POST
	public Response createAppServerPoolPost(
			@QueryParam("id") String id,
			@QueryParam("server") Set<String> servers,
			@Context MyUriBuilder myUriBuilder) throws WSBusinessException {
		return createAppServerPool(id, servers, myUriBuilder);
	}

	/**
	 * Only server-authenticated principals pass. Any other principal gets UnauthorizedException
	 * before the resource is built.
	 */
	private static void checkPoolsMgmt(TalreTroPrincipal user) {
		if (!user.isServerAuth())
			throw new UnauthorizedException();
	}
}
