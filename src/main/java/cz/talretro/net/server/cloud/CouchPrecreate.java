/*
 * Jackson-mapped CouchDB document of type "precreate" that records a db_nazev, an integer
 * db_version, a legislativa, a stav and a last_modify date. Each getter and setter pair binds one
 * field to its snake_case JSON key, and CouchPrecreateViews reads these documents back through its
 * views.
 */
package cz.talretro.net.server.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class CouchPrecreate extends ConventionDocument{

    static final String TYPE = "precreate";

    /**
     * Evaluates to "precreate#", the TYPE value followed by a hash sign.
     */
    static final String ID_PART = TYPE + "#";

    private String dbNazev;
    /**
     * Primitive int, so a document without a db_version key reads back as 0 rather than null.
     */
    private int dbVersion;
    private String legislativa;
    private String stav;
    private Date lastModify;

    @JsonProperty("db_nazev")
    public String getDbNazev() {
        return dbNazev;
    }

    @JsonProperty("db_nazev")
    public void setDbNazev(String dbNazev) {
        this.dbNazev = dbNazev;
    }

    @JsonProperty("db_version")
    public int getDbVersion() {
        return dbVersion;
    }

    @JsonProperty("db_version")
    public void setDbVersion(int dbVersion) {
        this.dbVersion = dbVersion;
    }

    @JsonProperty("legislativa")
    public String getLegislativa() {
        return legislativa;
    }

    @JsonProperty("legislativa")
    public void setLegislativa(String legislativa) {
        this.legislativa = legislativa;
    }

    @JsonProperty("stav")
    public String getStav() {
        return stav;
    }

    @JsonProperty("stav")
    public void setStav(String stav) {
        this.stav = stav;
    }

    @JsonProperty("last_modify")
    public Date getLastModify() {
        return lastModify;
    }

    @JsonProperty("last_modify")
    public void setLastModify(Date lastModify) {
        this.lastModify = lastModify;
    }

}
