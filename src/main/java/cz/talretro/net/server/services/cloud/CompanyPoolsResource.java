/*
 * JAX-RS sub-resource for one company's pool assignment within a cloud instance, built by
 * CompaniesPoolsResource after its lookup, whose constructor already required a
 * server-authenticated principal. GET writes the stored record. PUT and POST send new pool names
 * as a CompanyPoolsUpdate to CompanyPools.update. DELETE removes the record for this instance and
 * company.
 */
package cz.talretro.net.server.services.cloud;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.net.server.cloud.CompanyPools;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.service.WSBusinessException;

import java.net.URI;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "companiesPools")
@ImplicitProduces("text/html")
public class CompanyPoolsResource {

	private SecurityContext securityContext;
	private CompanyPools companyPools;
	private String instance;
	private CompanyPoolsInfo companyPoolsInfo;

	public CompanyPoolsResource(SecurityContext securityContext, CompanyPools companyPools, String instance, CompanyPoolsInfo companyPoolsInfo) {
		this.securityContext = securityContext;
		this.companyPools = companyPools;
		this.instance = instance;
		this.companyPoolsInfo = companyPoolsInfo;
	}

	public CompanyPoolsResource() {
	}

	@GET
	public CompanyPoolsResource getXML() {
		return this;
	}

	@XmlElement(name = "companyPools")
	public CompanyPoolsInfo getCompanyPools() {
		return companyPoolsInfo;
	}

	/**
	 * The company id comes from the looked-up record, not from the request. Absent set- parameters
	 * reach the update object as null.
	 */
	@PUT
	public Response updateInstance(
			@QueryParam("set-dbServerPool") String setDbServerPool,
			@QueryParam("set-appServerPool") String setAppServerPool,
			@Context MyUriBuilder myUriBuilder) {

		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();

		CompanyPoolsUpdate cpu = new CompanyPoolsUpdate();
		cpu.companyId = companyPoolsInfo.getCompanyId();
		cpu.setDbServerPool = setDbServerPool;
		cpu.setAppServerPool = setAppServerPool;

		// Rejections give 400 with the exception message. Success answers 201 at
		// /company-pools/{companyId}, the same location the record already had.
		try {
			companyPools.update(instance, cpu, user);
		} catch (WSBusinessException e) {
			return Response
					.status(Response.Status.BAD_REQUEST)
					.entity(e.getMessage())
					.build();
		}

		URI uri = myUriBuilder.fromPath("/company-pools/{id}").build(companyPoolsInfo.getCompanyId());
		return Response.created(uri).build();
	}

	/**
	 * POST reads dbServerPool and appServerPool, not the set- prefixed names PUT reads, and then
	 * runs the same update.
	 */
	@POST
	public Response updateCompanyPoolsPost(
			@QueryParam("dbServerPool") String dbServerPool,
			@QueryParam("appServerPool") String appServerPool,
			@Context MyUriBuilder myUriBuilder) {
		return updateInstance(dbServerPool, appServerPool, myUriBuilder);
	}

	/**
	 * Uses the injected securityContext parameter rather than the field and answers 200 with no
	 * body. Exceptions thrown by delete are not caught here.
	 */
	@DELETE
	public Response deleteCompanyPools(@Context SecurityContext securityContext) {
		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		companyPools.delete(instance, companyPoolsInfo.getCompanyId(), user);
		return Response.ok().build();
	}
}
