/*
 * Status endpoint at /status/db-usage-all listing database usage statistics for one date,
 * optionally filtered by instance. getXML runs the server-auth and controller checks, then stores
 * the instance filter and the parsed date. getList reads those fields when the result is
 * serialised.
 */
package cz.talretro.net.server.services.stats;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.dao.WSDaoException;

import java.net.URI;
import java.time.LocalDate;
import java.util.Collection;

import javax.ws.rs.GET;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@ImplicitProduces("text/xml")
@XmlRootElement(name = "status")
public class DbStatsAllResource extends StatsResource {
    private String instanceName;
    private LocalDate date;

    public DbStatsAllResource(SecurityContext securityContext) {
        super(securityContext);
    }

    public DbStatsAllResource() {
    }

    @Override
    public URI getOwnURI(UriInfo uriInfo) {
        return UriBuilder.fromPath("/status/db-usage-all").buildFromEncoded();
    }

    @GET
    public StatsResource getXML(
            @QueryParam("instance") String instanceName,
            @QueryParam("date") String date) throws ConfigurationMissingException {
        checkServerAuth();
        checkController();

        this.instanceName = instanceName;
        // Unlike ApiStatsAllResource there is no separate null check here, so validateAndParseDate
        // alone decides how a missing date is handled.
        this.date = validateAndParseDate(date);
        return this;
    }

    @XmlElement(name = "dbUsage")
    public Collection<DbStat> getList() throws WSDaoException {
        // A null instanceName is passed through unchanged.
        return getController().listAllDb(instanceName, date);
    }
}
