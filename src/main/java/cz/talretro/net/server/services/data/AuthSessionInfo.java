/*
 * Records one authenticated session of a user on an instance: its generated id, user, client type,
 * creation and keep-alive times, client addresses, usage count and obsolete or logged-out flags.
 * It extends SynchronizedResource. Each flag or counter change first passes the old and new value
 * to refreshIfNeeded, and merging another copy of the same session defers to the superclass's
 * merge to decide whether that copy's state wins. getConsumesLicense derives license use from the
 * flags and how recent keepAlive is. Equality and hashing use the session id alone, so two copies
 * of one session with different state compare equal.
 */
package cz.talretro.net.server.services.data;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.net.brotherdiscovery.DisplayTool;
import cz.talretro.net.connector.AuthSessionId;
import cz.talretro.net.connector.ClientType;
import cz.talretro.net.server.brotherdiscovery.SynchronizedResource;
import cz.talretro.util.WSUtils;
import cz.talretro.vo.UserInfo;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.GET;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Small report on one AuthSession. Provides info for "Připojení" page.
 * 
 */
@XmlRootElement
@ImplicitProduces("text/html")
public class AuthSessionInfo extends SynchronizedResource implements Serializable {

    static final long serialVersionUID = 10275539472837495L;

    private final AuthSessionId authSessionId;

    private final String username;

    private final UserInfo userInfo;

    private final ClientType clientType;
    
    private final boolean ignoreForLicense;

    private final Date createDate;
    
    /**
     * The only mutable timestamp: it is changed by setKeepAlive or moved forward by merge, and
     * getConsumesLicense reads it.
     */
    private Date keepAlive;
    
    /**
     * A TreeSet keeps the addresses sorted and free of duplicates; merge only adds to it and never
     * removes entries.
     */
    private Set<String> addresses = new TreeSet<String>();
    
    /**
     * Not a constructor parameter; it changes only through the static setInstanceAdmin.
     */
    private boolean instanceAdmin;
    
    private boolean obsolete;
    private boolean loggedOut;
    private int usageCount;    

    /**
     * userInfo must not be null, because its username is read during construction.
     */
    public AuthSessionInfo(String instanceId, UserInfo userInfo, ClientType clientType,
            boolean ignoreForLicense, boolean obsolete) {
        super(instanceId);
        this.clientType = clientType;
        this.username = userInfo.getUsername();
        this.userInfo = userInfo;
        this.ignoreForLicense = ignoreForLicense;
        this.obsolete = obsolete;
        // Each construction generates a new id, and equals and hashCode rely on it, so a session
        // built again for the same user is a different session.
        this.authSessionId = new AuthSessionId(WSUtils.randomHexadecimalString(64));
        // Both dates start from the superclass's last-update value, so a new session counts as
        // just kept alive.
        this.createDate = getLastUpdate();
        this.keepAlive = getLastUpdate();
        // The count starts at one because the creating use is counted.
        this.usageCount = 1;
    }

    /**
     * Leaves the id and both dates null, so getters that dereference them, such as
     * getShortSessionId, need an instance from the other constructor.
     */
    AuthSessionInfo() {
        super(null);
        this.username = null;
        this.userInfo = null;
        this.clientType = null;
        this.authSessionId = null;
        this.ignoreForLicense = false;
        this.createDate = null;
        this.usageCount = 0;
    }

    @XmlTransient
    public AuthSessionId getAuthSessionId() {
        return authSessionId;
    }
    
    @XmlElement
    public String getShortSessionId() {
        return authSessionId.getShortId();
    }

    @XmlElement
    public String getUsername() {
        return username;
    }
    
    @XmlTransient
    public UserInfo getUserInfo() {
        return userInfo;
    }

    @XmlElement
    public Date getCreateDate() {
        return createDate;
    }

    @XmlElement
    public Date getKeepAlive() {
        return keepAlive;
    }

    @XmlElement
    public int getUsageCount() {
        return usageCount;
    }

    /**
     * A session is counted only when none of the three flags is set and keepAlive falls inside the
     * last 5.5 minutes; a keepAlive five minutes old counts, while one six minutes old does not.
     */
    @XmlElement
    public boolean getConsumesLicense() {
        if (getIgnoreForLicense() || isObsolete() || isLoggedOut()) {
            return false;
        }
        Calendar c = Calendar.getInstance();
        // 330000 ms is 5 minutes 30 seconds, and before is strict, so a keepAlive exactly at the
        // cutoff does not consume a license.
        c.add(Calendar.MILLISECOND, -330000);
        Date compareDate = c.getTime();
        return compareDate.before(keepAlive);
    }

    @XmlElement
    public Set<String> getAddresses() {
        return addresses;
    }

    public void setKeepAlive(Date keepAlive) {
        this.keepAlive = keepAlive;
    }

    @XmlElement
    public String getKeepAliveAsString() {
        // The text is relative to the current time, so it changes each time the object is
        // marshalled.
        return DisplayTool.formatDifference(keepAlive, new Date());
    }

    @XmlElement
    public String getCreateDateAsString() {
        return DisplayTool.formatDifference(createDate, new Date());
    }

    @GET
    public AuthSessionInfo getXml() {
        return this;
    }

    @XmlElement
    public ClientType getClientType() {
        return clientType;
    }

    public boolean getIgnoreForLicense() {
        return ignoreForLicense;
    }
    
    @XmlElement
    public boolean isInstanceAdmin() {
        return instanceAdmin;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Only the session id feeds the hash, which matches equals, so sessions can be keyed in
        // hash collections by id.
        hash = 37 * hash + (this.authSessionId != null ? this.authSessionId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AuthSessionInfo other = (AuthSessionInfo) obj;
        // The reference check covers the case where both ids are null; otherwise the ids' own
        // equals decides.
        if (this.authSessionId != other.authSessionId
                && (this.authSessionId == null || !this.authSessionId.equals(other.authSessionId))) {
            return false;
        }
        return true;
    }
    
    public boolean isObsolete() {
        return obsolete;
    }

    public void setObsolete(boolean obsolete) {
        // refreshIfNeeded must see the old value before the assignment, because the old value is
        // lost afterwards.
        refreshIfNeeded(this.obsolete, obsolete);
        this.obsolete = obsolete;
    }

    public boolean isLoggedOut() {
        return loggedOut;
    }

    public void setLoggedOut(boolean loggedOut) {
        refreshIfNeeded(this.loggedOut, loggedOut);
        this.loggedOut = loggedOut;
    }
    
    public int incrementUsage() {
        // The first argument is read before the pre-increment, so refreshIfNeeded receives the old
        // and new count, for example 1 and 2.
        refreshIfNeeded(usageCount, ++usageCount);
        return usageCount;
    }

    public int decrementUsage() {
        refreshIfNeeded(usageCount, --usageCount);
        return usageCount;
    }

    /**
     * keepAlive always moves to the later of the two, even when the superclass rejects the merge.
     * The flags, usage count and addresses are copied only when super.merge returns true.
     * Addresses are unioned while the count is overwritten, and a differing session id throws
     * instead of merging.
     */
    public boolean merge(AuthSessionInfo other) throws IllegalArgumentException {
        if (!authSessionId.equals(other.authSessionId)) {
            throw new IllegalArgumentException("Can't merge two different sessions!");
        }
        if (keepAlive.before(other.keepAlive)) {
            keepAlive = other.keepAlive;
        }
        if (super.merge(other)) {
            obsolete = other.obsolete;
            this.loggedOut = other.loggedOut;
            this.addresses.addAll(other.addresses);
            this.usageCount = other.usageCount;
            return true;
        }
        return false;
    }
    
    /**
     * A static setter because no instance setter exists for this flag.
     */
    public static void setInstanceAdmin(AuthSessionInfo asi, boolean instanceAdmin) {
        asi.instanceAdmin = instanceAdmin;
    }
    
    /**
     * Konstruuje klíč v rámci konkrétní instance - kombinace instance a uživatelského jména
     * @return klíč pro rozpoznání konkrétního uživatele
     */
    public String getUserKey() {
        // For example, instance id "i1" and username "user1" give "i1#user1"; a null username
        // yields "i1#null".
        return getInstanceId() + '#' + username;
    }

}
