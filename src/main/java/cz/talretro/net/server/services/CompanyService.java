/*
 * Exposes company databases under /c: listing servers, creating, deleting, describing, backing up
 * and restoring a company. Every endpoint that names an existing company calls checkAccess first;
 * create checks the user's create right instead. Create and delete open a JDBC connection with
 * auto-commit off, commit on success, roll back on any Throwable and close the connection in
 * finally. Backup dumps to a temp file and streams it to the servlet response. Restore spools the
 * uploaded body to a temp file before restoring it. Each temp file is deleted in a finally block.
 */
package cz.talretro.net.server.services;

import com.sun.jersey.spi.resource.Singleton;

import cz.talretro.net.connector.CreateCompanyInfo;
import cz.talretro.net.server.CompanyUtil;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.server.http.error.LocalizedBusinessException;
import cz.talretro.net.server.tcp.ServerUtils;
import cz.talretro.service.WSPostgreBackup;
import cz.talretro.service.WSPostgreRestore;
import cz.talretro.service.WSServerRTException;
import cz.talretro.vo.DatabaseInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.log4j.Logger;

@Path("/c")
@Singleton
public class CompanyService {
    private static final Logger LOG = Logger.getLogger(CompanyService.class);

    // The same access check as the company resources: a missing company or one the user may not
    // open is refused.
    private void checkAccess(TalreTroPrincipal user, String company) {
        CompanyManager.instance().checkAccess(user, company, false);
    };
    
	@GET
    public ServerList getServers(@Context SecurityContext securityContext) {
		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		Collection<DatabaseInfo> infos = DatabaseManagerFactory.instance().listServers(user);
	    ServerList list = new ServerList ();
	    list.infos = infos;
	    return list;
	}
	
	@Path("/{company}/create/")
    @GET
    public String createCompany(@Context SecurityContext securityContext, @PathParam("company") String company) {
        TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
        // The company does not exist yet: creating one takes the user's right to create companies.
        if (!user.getUserInfo().isCreateCompany()) {
            throw new LocalizedBusinessException(Response.Status.FORBIDDEN, "novaFirmaNotSufficientPrivileges", "Not sufficient privileges to create company.");
        }
        // The try blocks are nested. The inner one commits, rolls back and closes the connection,
        // and rethrows every failure as RuntimeException. The outer catch receives only the
        // SQLException that rollback() or close() can throw inside those handlers.
        Connection connection = null;
        try {
            try {
                ServerConfiguration sc = DatabaseManagerFactory.instance().getServerConfiguration(); 
                connection = ServerUtils.getJDBCConnection(sc);
                // With auto-commit off, what CompanyUtil writes on this connection takes effect
                // only at the commit below, or is undone by the rollback.
                connection.setAutoCommit(false);
                // Every new company gets the same values: the path segment becomes the database
                // name, with a fixed display name, demo data filled in, country CZ and
                // organization type PODNIKATELE.
                CreateCompanyInfo create = new CreateCompanyInfo();
                create.setDbNazev(company);
                create.setNazev("Moje Firma s.r.o. XY");
                create.setFillDemo(true);
                create.setStat("CZ");
                create.setTypOrganizace("PODNIKATELE");
                CompanyUtil.instance().createDatabase(connection, create, 
                          user.getName(), null);
                connection.commit();
            } catch (Throwable e) {
                if ( connection != null ) { connection.rollback(); }
                throw new RuntimeException(e); 
            } finally {
                if ( connection != null ) { connection.close(); }
            }
            // Reached only when the inner block finished without throwing, because every failure
            // there is rethrown.
            return "ok";

       } catch (SQLException exc) {
            LOG.error(exc);
            throw new WSServerRTException("createDatabaseWithDatabaseInfo", exc); 
        } 
	
	}
	
	@Path("/{company}/delete/")
    @GET
    public String deleteCompany(@Context SecurityContext securityContext, @PathParam("company") String company) {
        TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
        checkAccess(user, company);
        Connection connection = null;
        boolean result = false;
        try {
            try {
                ServerConfiguration sc = DatabaseManagerFactory.instance().getServerConfiguration(); 
                connection = ServerUtils.getJDBCConnection(sc);
                connection.setAutoCommit(false);
                // deleteCompany's boolean becomes the response body, ok for true and ko for false.
                // A false result is still committed.
                result = CompanyUtil.instance().deleteCompany(connection, company);
                connection.commit();
            } catch (Throwable e) {
                if ( connection != null ) { connection.rollback(); }
                throw new RuntimeException(e); 
            } finally {
                if ( connection != null ) { connection.close(); }
            }
            return result ? "ok" : "ko";

       } catch (SQLException exc) {
            LOG.error(exc);
            throw new WSServerRTException("createDatabaseWithDatabaseInfo", exc); 
        } 
    
    }
	
	@Path("/{company}/users")
    @GET
	public UserList getUsers(@Context SecurityContext securityContext, @PathParam("company") String company) {
		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		checkAccess(user, company);
		UserList list = new UserList ();
		// Returns a one-element list holding only the company name, after the access check; no
		// user records are read.
		Collection<String> infos = new ArrayList<String>();
		infos.add(company);
		list.infos = infos;
		return list;
	}
	
	
	@Path("/{company}/")
	@GET
    public UserList getCompany(@Context SecurityContext securityContext, @PathParam("company") String company) {
		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		checkAccess(user, company);
		UserList list = new UserList ();
		Collection<String> infos = new ArrayList<String>();
		infos.add(company);
		list.infos = infos;
		return list;
    }
	
	@Path("/{company}/backup/")
	@Produces("application/octet-stream")
	@GET
    public Response getBackup(@Context SecurityContext securityContext, @PathParam("company") String company, @Context HttpServletResponse response) {
		TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		checkAccess(user, company);
		File tempFile = null;
		try {
            // The temp file name takes the company as its suffix. The outer finally deletes the
            // file whether streaming succeeds or fails.
            tempFile = File.createTempFile("talretroBackup", company);
            Random rand = new Random();
            // The last argument appends a random number from 0 to 9998 to the user name, so user
            // admin becomes, for example, admin4711.
            WSPostgreBackup backup = new WSPostgreBackup(tempFile, company, DatabaseManagerFactory.instance().getServerConfiguration(), user.getName()+rand.nextInt(9999));
            backup.backupDatabase();
            
            Calendar cal = Calendar.getInstance();
            
            // Both format arguments come from one Calendar reading, so date and time agree. The
            // file name is the company followed by -yyyy-MM-dd-HHmm.backup. Headers are set before
            // the first write because writing to the output can commit the response.
            response.setHeader("Content-Disposition", "attachment; filename=\"" + company + MessageFormat.format("-{0,date,yyyy-MM-dd}-{1,time,HHmm}.backup", cal.getTime(), cal.getTime()) +  "\"");
            response.setContentType("application/octet-stream");
            
            InputStream in = new FileInputStream(tempFile);
            OutputStream out = response.getOutputStream();
            
            try {
                byte[] buf = new byte[4000];
                int len;
                // Copies the file in 4000-byte chunks straight to the servlet output. The loop
                // ends when read returns 0 or -1, and the input stream is closed even if a write
                // fails.
                while((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                in.close();
            }

        } catch (IOException exc) {
            LOG.error("IOException error", exc);
            throw new RuntimeException(exc);
        } finally {
            if ( tempFile != null ) {
                tempFile.delete();
            }
        }
        // The body has already been written through HttpServletResponse, so no Response entity is
        // built.
        return null;
    }


    @Path("/{company}/restore/")
    @Consumes("application/octet-stream")
    @PUT
    public Response doRestore(@Context SecurityContext securityContext, @PathParam("company") String company, @Context HttpServletRequest request) {
    	TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
		checkAccess(user, company);
		Connection firmaConnection = null;
        boolean ok = false;
        File tempFile = null;
        Response response;
        try {
            try {
                ServerConfiguration sc = DatabaseManagerFactory.instance().getServerConfiguration(); 
                // Unlike create and delete, this passes the company name to getJDBCConnection as
                // well as the configuration.
                firmaConnection = ServerUtils.getJDBCConnection(sc, company);
                firmaConnection.setAutoCommit(false);

                // The upload is spooled to a temp file in 400-byte chunks before restoring. Both
                // streams are closed even if copying fails.
                tempFile = File.createTempFile("talretroRestore", company);
                InputStream in = request.getInputStream();
                
                OutputStream out = new FileOutputStream(tempFile);
                try {
                    byte[] buf = new byte[400];
                    int len;
                    while ( (len = in.read(buf)) > 0 ) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    in.close();
                    out.close();
                }
                
                Random rand = new Random();
                // The same random suffix, from 0 to 9998, is appended to the user name here as in
                // getBackup.
                WSPostgreRestore restore = new WSPostgreRestore(tempFile, company, sc , user.getName()+rand.nextInt(9999));
                restore.restoreDatabase(firmaConnection);
                ok = true;
                response = Response.ok().build();
            } finally {
                if ( firmaConnection != null ) {
                    if ( ! ok ) {
                        firmaConnection.rollback();
                    } else {
                        firmaConnection.commit();
                    }
                    firmaConnection.close();
                }
            }
        } catch (IOException exc) {
            LOG.error("IOException", exc);
            throw new RuntimeException(exc);
        } catch (SQLException exc) {
            LOG.error("SQL error", exc);
            throw new RuntimeException(exc);
        } finally {
            if ( tempFile != null ) {
                tempFile.delete();
            }
        }
        return response;
        
    }
	
}
