/*
 * Carries the outcome for one company database: its id taken from DatabaseInfo.getDbNazev, a text
 * message, or a skip reason. The chosen constructor decides which fields are set. The message-only
 * form leaves companyId null, and the reason form leaves message null. Each value is marshalled
 * through its getter.
 */
package cz.talretro.net.server.services.data;

import cz.talretro.vo.DatabaseInfo;

import javax.xml.bind.annotation.XmlElement;

public class CompanyUpgradeResult {

    private String companyId;
    private String message;
    private SkipReason reason;
    
    /**
     * DELETING is the only skip reason available.
     */
    public enum SkipReason {
        
        DELETING;
        
    }

    public CompanyUpgradeResult() {
    }

    public CompanyUpgradeResult(String message) {
        this.message = message;
    }

    /**
     * di must not be null, because its name is read straight away.
     */
    public CompanyUpgradeResult(DatabaseInfo di, String message) {
        this.companyId = di.getDbNazev();
        this.message = message;
    }

    /**
     * Used when the database is skipped rather than processed; message stays null here.
     */
    public CompanyUpgradeResult(DatabaseInfo di, SkipReason reason) {
        this.companyId = di.getDbNazev();
        this.reason = reason;
    }
    
    @XmlElement
    public String getCompanyId() {
        return companyId;
    }

    @XmlElement
    public String getMessage() {
        return message;
    }

    @XmlElement
    public SkipReason getReason() {
        return reason;
    }

}
