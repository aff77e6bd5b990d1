/*
 * JAX-RS sub-resource for one application server pool, created by AppServerPoolsResource once the
 * pool is found. GET returns this object, which JAXB writes as an appServerPools element with the
 * pool under appServerPool. PUT and POST read the add-server and set-protocol-version query
 * parameters and pack them with the pool id into an AppServerPoolUpdate. That update goes to
 * AppServerPools.update for the calling principal.
 */
package cz.talretro.net.server.services.cloud;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.net.server.cloud.AppServerPools;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.service.WSBusinessException;

import java.net.URI;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "appServerPools")
@ImplicitProduces("text/html")
public class AppServerPoolResource {

	protected SecurityContext securityContext;
	protected AppServerPools pools;
	protected AppServerPoolInfo pool;

	public AppServerPoolResource(SecurityContext securityContext, AppServerPools pools, AppServerPoolInfo pool) {
		this.securityContext = securityContext;
		this.pools = pools;
		this.pool = pool;
	}

	/**
	 * No-arg constructor for JAXB. It leaves all three fields null, and the request methods rely
	 * on the values the other constructor sets.
	 */
	public AppServerPoolResource() {
	}

	@XmlElement(name = "appServerPool")
	public AppServerPoolInfo getPool() {
		return pool;
	}

	@GET
	public AppServerPoolResource getXML() {
		return this;
	}

	@PUT
	public Response updateAppServerPool(
			@QueryParam("add-server") Set<String> addServers,
			@QueryParam("set-protocol-version") Integer setProtocolVersion,
			@Context MyUriBuilder myUriBuilder) throws WSBusinessException {

		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();

		AppServerPoolUpdate aspu = new AppServerPoolUpdate();
		aspu.id = pool.getId();
		aspu.setProtocolVersion = setProtocolVersion;
		aspu.addServers = addServers;

		// A business rejection becomes 400 with the exception message as the body. Success answers
		// 201 Created pointing at /app-pools/{id}, so a pool with id p1 gives /app-pools/p1.
		try {
			pools.update(aspu, user);
		} catch (WSBusinessException e) {
			return Response
					.status(Response.Status.BAD_REQUEST)
					.entity(e.getMessage())
					.build();
		}

		URI uri = myUriBuilder.fromPath("/app-pools/{id}").build(pool.getId());
		return Response.created(uri).build();
	}

	/**
	 * Delegates to the PUT handler, so both verbs take the same parameters and return the same
	 * responses.
	 */
	@POST
	public Response updateAppServerPoolPost(
			@QueryParam("add-server") Set<String> addServers,
			@QueryParam("set-protocol-version") Integer setProtocolVersion,
			@Context MyUriBuilder myUriBuilder) throws WSBusinessException {
		return updateAppServerPool(addServers, setProtocolVersion, myUriBuilder);
	}

}
