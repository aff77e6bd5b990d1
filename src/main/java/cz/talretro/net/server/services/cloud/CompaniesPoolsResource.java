/*
 * JAX-RS resource that lists and creates company pool assignments, each tying a company id to a
 * database server pool name and an application server pool name. The constructor answers 404
 * without a CompanyPools store, refuses principals that are not server-authenticated, and records
 * the current cloud instance. Listing, lookup and creation are all scoped to that instance. A
 * company id path segment opens CompanyPoolsResource for one record. PUT or POST creates a record
 * after confirming that the company exists in the central server database.
 */
package cz.talretro.net.server.services.cloud;

import com.sun.jersey.api.NotFoundException;
import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.UnauthorizedException;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.cloud.Cloud;
import cz.talretro.net.server.cloud.CompanyPools;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.DatabaseInfo;

import java.net.URI;
import java.util.Collection;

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

@XmlRootElement(name = "companiesPools")
@ImplicitProduces("text/html")
public class CompaniesPoolsResource {

	private SecurityContext securityContext;
	private CompanyPools companyPools;
	private String instance;

	public CompaniesPoolsResource(SecurityContext securityContext, UriInfo uriInfo, CompanyPools companyPools) {
		if (companyPools == null)
			throw new NotFoundException(uriInfo.getRequestUri());

		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		checkCompaniesPoolsMgmt(user);

		this.securityContext = securityContext;
		this.companyPools = companyPools;
		// The instance is read once per resource object, so every call on this object uses the
		// instance that was current at construction.
		instance = Cloud.instanceRegistry().getCurrent();
	}

	public CompaniesPoolsResource() {
	}

	@GET
	public CompaniesPoolsResource getXML() {
		return this;
	}

	@XmlElement(name = "companyPools")
	public Collection<CompanyPoolsInfo> getList() {
		return companyPools.getAllForInstance(instance);
	}

	/**
	 * Looks up the record by instance and company, and a missing record gives 404. The
	 * securityContext parameter shadows the field, and the injected one is passed to the
	 * sub-resource.
	 */
	@Path("/{companyId}")
	public CompanyPoolsResource getCompanyPools(
			@PathParam("companyId") String companyId,
			@Context UriInfo uriInfo,
			@Context SecurityContext securityContext,
			@Context MyUriBuilder myUriBuilder) {

		CompanyPoolsInfo companyPoolsInfo = companyPools.getByInstanceAndCompany(instance, companyId);
		if (companyPoolsInfo == null)
			throw new NotFoundException(uriInfo.getRequestUri());
		return new CompanyPoolsResource(securityContext, companyPools, instance, companyPoolsInfo);
	}

	@PUT
	public Response createCompanyPools(
			@QueryParam("companyId") String companyId,
			@QueryParam("dbServerPool") String dbServerPool,
			@QueryParam("appServerPool") String appServerPool,
			@Context MyUriBuilder myUriBuilder) {

		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		CentralServerDatabase centralServerDatabase = DatabaseManagerFactory.instance().getCentralServerDatabase();
		// The two boolean flags go to getDatabaseInfo as written. A null result means no such
		// company, and the request is answered with 400 naming the id before any pool record is
		// built.
		DatabaseInfo databaseInfo = centralServerDatabase.getDatabaseInfo(user, companyId, false, true);
		if (databaseInfo == null)
			return Response
					.status(Response.Status.BAD_REQUEST)
					.entity("Firma '" + companyId + "' neexistuje")
					.build();

		CompanyPoolsInfo cpi = new CompanyPoolsInfo();
		cpi.setCompanyId(companyId);
		cpi.setDbServerPool(dbServerPool);
		cpi.setAppServerPool(appServerPool);

		// Store rejections also give 400 with the exception message. Success answers 201 pointing
		// at /company-pools/{companyId}, for example /company-pools/acme for company acme.
		try {
			companyPools.create(instance, cpi, user);
		} catch (WSBusinessException e) {
			return Response
					.status(Response.Status.BAD_REQUEST)
					.entity(e.getMessage())
					.build();
		}

		URI uri = myUriBuilder.fromPath("/company-pools/{id}").build(cpi.getCompanyId());
		return Response.created(uri).build();
	}

	/**
	 * Delegates to the PUT handler with the same three parameters, so both verbs behave the same.
	 */
	@POST
	public Response createCompanyPoolsPost(
			@QueryParam("companyId") String companyId,
			@QueryParam("dbServerPool") String dbServerPool,
			@QueryParam("appServerPool") String appServerPool,
			@Context MyUriBuilder myUriBuilder) {
		return createCompanyPools(companyId, dbServerPool, appServerPool, myUriBuilder);
	}

	/**
	 * Only server-authenticated principals pass. Others get UnauthorizedException during
	 * construction.
	 */
	private static void checkCompaniesPoolsMgmt(TalreTroPrincipal user) {
		if (!user.isServerAuth())
			throw new UnauthorizedException();
	}
}
