/*
 * Serves GET /license from a single shared resource instance. It loads the license record through
 * DatabaseManagerFactory and returns its bytes decoded as UTF-8 text, as XML or JSON depending on
 * negotiation.
 */
package cz.talretro.net.server.services;

import com.sun.jersey.spi.resource.Singleton;

import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.vo.license.LicenseData;

import java.io.UnsupportedEncodingException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

import org.apache.log4j.Logger;

@Singleton
@Path("/license")
public class BasicService {
	private static final Logger LOG = Logger.getLogger(BasicService.class);
	 @GET
	    @Produces({"application/xml","application/json"}) 
	 public String getLicence(@Context SecurityContext securityContext) throws UnsupportedEncodingException {
		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		LicenseData lic = DatabaseManagerFactory.instance().getLicense();
		// The charset is given by name, which is why the method declares
		// UnsupportedEncodingException. A null byte array from getLicense would throw
		// NullPointerException here.
		return new String(lic.getLicense(),"utf-8");
	}
	
}
