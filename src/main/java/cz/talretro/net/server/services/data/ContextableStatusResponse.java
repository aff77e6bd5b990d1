/*
 * A StatusResponse that also carries a company id and a user context, so code that expects
 * Companyable or UserContextable, such as the HTML view, can read them. JsonIgnore keeps both
 * fields out of Jackson's JSON output. The root element is "talretro", the same name Constants
 * uses.
 */
package cz.talretro.net.server.services.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.UserContext;
import cz.talretro.net.server.action.Companyable;
import cz.talretro.net.server.action.UserContextable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Shares the "talretro" root name with Constants.
 */
@XmlRootElement(name = "talretro")
@ImplicitProduces(value = "text/html")
public class ContextableStatusResponse extends StatusResponse implements Companyable, UserContextable {

    @JsonIgnore private String companyId;
    @JsonIgnore private UserContext userContext;

    /**
     * Leaves companyId and userContext null.
     */
    public ContextableStatusResponse()
    {
        // for JAXB only
    }
    
    public ContextableStatusResponse(Throwable origException, boolean success,
            String message, String detail, String companyId, UserContext userContext) {
    	// The first four arguments pass unchanged to StatusResponse.
    	super(origException, success, message, detail);
        this.companyId = companyId;
        this.userContext = userContext;
    }

    public String getCompanyId() {
        return companyId;
    }

    public UserContext getUserContext() {
        return userContext;
    }
    
}
