/*
 * Lists auth sessions for a connections page or for XML and JSON output, with one "connection"
 * element per session under a root named after the class. The viewing user's UserInfo and
 * AuthSessionId are not constructor arguments. Callers set them afterwards through the setters.
 * getConnections and getList expose the same collection, and getTotalCount counts its entries.
 */
package cz.talretro.net.server.services.data;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.DataType;
import cz.talretro.net.connector.AuthSessionId;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.vo.UserInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.ws.rs.GET;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@ImplicitProduces("text/html")
public class AuthSessionInfos implements Serializable, Documentable {

    private static final long serialVersionUID = 1L;
    
    private UserInfo userInfo;
    private AuthSessionId authSessionId;
    
    /**
     * A public field that JAXB marshals as repeated "connection" elements; both list getters
     * return this reference.
     */
    @XmlElement
	public Collection<AuthSessionInfo> connection;

    public AuthSessionInfos(Collection<AuthSessionInfo> connection) {
        this.connection = connection;
    }

    /**
     * Leaves the list null, so getTotalCount throws NullPointerException until a list is present.
     */
    public AuthSessionInfos() {
        // for JAXB only
    }

    public Collection<AuthSessionInfo> getConnections() {
        return connection;
    }

    public Collection<AuthSessionInfo> getList() {
        return connection;
    }
    
    public int getTotalCount() {
        // Counts session entries, not individual uses; a session's own usage count is not added
        // in.
        return connection.size();
    }
    
    @GET
    public AuthSessionInfos getXml() {
        return this;
    }
    
    /**
     * Builds a new list on each call, so changing the result affects nothing else.
     */
    public Collection<DataType> getSupportedFormats() {
        return new ArrayList<DataType>(Arrays.asList(DataType.xml, DataType.json));
    }

    /**
     * The same message keys as Connections, so both lists share page titles.
     */
    public String getName() {
        return "connections.list";
    }

    public String getShortName() {
        return "connections.goBack";
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public AuthSessionId getAuthSessionId() {
        return authSessionId;
    }

    public void setAuthSessionId(AuthSessionId authSessionId) {
        this.authSessionId = authSessionId;
    }

}
