/*
 * Holds a requested change to one company's database record, keyed by its database name. The
 * optional expectedRecordId and expectedStav fields are preconditions, and the set* fields are new
 * values, where null means leave unchanged. check() compares a loaded record against the
 * preconditions and throws if any of them fails.
 */
package cz.talretro.net.server.database;

import cz.talretro.net.server.http.error.CompanyNotFoundException;
import cz.talretro.net.server.http.error.CompanyStateException;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.DatabaseInfo.DB_STAV;
import cz.talretro.vo.OpaqueId;

import java.util.Objects;

public final class DatabaseInfoUpdate {

    public final String dbNazev;
    
    public String expectedRecordId;
    public DB_STAV expectedStav;
    
    public String setNazev;
    public Boolean setShow;
    public OpaqueId setLicenseGroup;
    public DB_STAV setStav;
    
    public DatabaseInfoUpdate(String dbNazev) {
        this.dbNazev = dbNazev;
    }
    
    /**
     * Copying the record id pins the update to this exact record, so a record later recreated
     * under the same name fails check().
     */
    public DatabaseInfoUpdate(DatabaseInfo company) {
        this(company.getDbNazev());
        this.expectedRecordId = company.getRecordId();
    }
    
    /**
     * A missing record, a record being deleted, or a record id mismatch are all reported as not
     * found. A state mismatch is reported separately, with the current state.
     */
    public void check(DatabaseInfo company) {
        if (company == null || company.isDeleting()
                || expectedRecordId != null && !Objects.equals(expectedRecordId, company.getRecordId())) {
            throw new CompanyNotFoundException(dbNazev);
        } else if (expectedStav != null && expectedStav != company.getStavEnum()) {
            throw new CompanyStateException(dbNazev, company.getStavEnum());
        }
    }

    /**
     * Builds a state-only update with no preconditions.
     */
    public static DatabaseInfoUpdate stav(String dbNazev, DB_STAV stav) {
        DatabaseInfoUpdate update = new DatabaseInfoUpdate(dbNazev);
        update.setStav = stav;
        return update;
    }

    public static DatabaseInfoUpdate stav(DatabaseInfo company, DB_STAV stav) {
        DatabaseInfoUpdate update = new DatabaseInfoUpdate(company);
        update.setStav = stav;
        return update;
    }
}
