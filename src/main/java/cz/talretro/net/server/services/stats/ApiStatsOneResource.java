/*
 * Status endpoint at /status/api-usage giving API request statistics for the single instance fixed
 * at construction. getXML checks the controller and settles the day window, then returns this
 * object. getList is then called during XML serialisation. Unlike the all-instances variant, it
 * does not call checkServerAuth.
 */
package cz.talretro.net.server.services.stats;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.dao.WSDaoException;
import cz.talretro.service.WSBusinessException;

import java.net.URI;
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
public class ApiStatsOneResource extends StatsResource {
    private String instanceName;
    /**
     * Stays 0 until getXML has run.
     */
    private int days;

    public ApiStatsOneResource(SecurityContext securityContext, String instanceName) {
        super(securityContext);
        this.instanceName = instanceName;
    }

    public ApiStatsOneResource() {
    }

    @Override
    public URI getOwnURI(UriInfo uriInfo) {
        return UriBuilder.fromPath("/status/api-usage").buildFromEncoded();
    }

    @GET
    public StatsResource getXML(@QueryParam("days") Integer days) throws WSBusinessException, ConfigurationMissingException {
        checkController();
        // Null defaults to 14 days. Values from 1 to 365 inclusive are kept, and anything else,
        // such as 0 or 366, raises WSBusinessException.
        if (days == null) {
            this.days = 14;
        } else if (days >= 1 && days <= 365) {
            this.days = days;
        } else {
            throw new WSBusinessException("Days must be greater than or equal to 1 and less than or equal to 365");
        }
        return this;
    }


    @XmlElement(name = "apiUsage")
    public Collection<ApiRequestStat> getList() throws WSDaoException {
        // Uses the instance from the constructor and the day count set by getXML.
        return getController().listOneApi(instanceName, days);
    }
}
