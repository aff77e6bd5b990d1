/*
 * Status endpoint at /status/api-usage-all that lists API request statistics for one date,
 * optionally filtered by instance and count bounds. getXML runs the server-auth and controller
 * checks, validates the date, stores the query parameters on this object and returns it. JAXB then
 * serialises it as a status element, calling getList to fetch the rows. getList therefore depends
 * on the fields getXML set.
 */
package cz.talretro.net.server.services.stats;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.dao.WSDaoException;
import cz.talretro.net.server.http.error.IllegalParameterFormatException;
import cz.talretro.net.server.http.error.MissingParameterException;

import java.net.URI;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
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
public class ApiStatsAllResource extends StatsResource {

    private String instanceName;
    private LocalDate date;
    /**
     * Both bounds stay null when omitted and are passed to listAllApi as they are.
     */
    private Integer minCount;
    private Integer maxCount;

    public ApiStatsAllResource(SecurityContext securityContext) {
        super(securityContext);
    }

    public ApiStatsAllResource() {
    }

    @Override
    public URI getOwnURI(UriInfo uriInfo) {
        return UriBuilder.fromPath("/status/api-usage-all").buildFromEncoded();
    }

    @GET
    public StatsResource getXML(
            @QueryParam("instance") String instanceName,
            @QueryParam("date") String date,
            @QueryParam("minCount") Integer minCount,
            @QueryParam("maxCount") Integer maxCount) throws ConfigurationMissingException {
        // Authorization and controller checks run before any parameter is examined.
        checkServerAuth();
        checkController();
        // A missing date raises MissingParameterException. An unparseable one raises
        // IllegalParameterFormatException naming the yyyy-MM-dd format.
        if (date == null) {
            throw new MissingParameterException("date");
        }
        try {
            this.date = LocalDate.parse(date);
        } catch (DateTimeParseException e) {
            throw new IllegalParameterFormatException("date", "yyyy-MM-dd");
        }
        this.instanceName = instanceName;
        // The date finally kept is the one returned by validateAndParseDate.
        this.date = validateAndParseDate(date);
        this.minCount = minCount;
        this.maxCount = maxCount;
        return this;
    }


    @XmlElement(name = "apiUsage")
    public Collection<ApiRequestStat> getList() throws WSDaoException {
        return getController().listAllApi(instanceName, date, minCount, maxCount);
    }
}
