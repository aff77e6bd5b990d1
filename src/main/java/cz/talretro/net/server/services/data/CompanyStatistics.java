package cz.talretro.net.server.services.data;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.DataType;
import cz.talretro.net.server.action.Documentable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.ws.rs.GET;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class returns some information about database
 * 
 */
@ImplicitProduces("text/html")
@XmlRootElement
public class CompanyStatistics implements Serializable, Documentable {

    /**
     * A plain holder with no derived values. The caller fills every field through the setters.
     */
    private static final long serialVersionUID = 1L;
    private String dbVersion;
    private String dbName;

    /**
     * An int, so it reads 0 when never set. The Long counters below read null instead, which lets
     * "not set" be told apart from zero.
     */
    private int numbackends;
    private Long xact_commit;
    private Long xact_rollback;

    private Long blks_read;
    private Long blks_hit;

    private Long tup_returned;
    private Long tup_fetched;

    private Long tup_inserted;
    private Long tup_updated;
    private Long tup_deleted;
    /**
     * A Long keeps sizes past 2 GB, which would overflow an int.
     */
    private Long db_size; // disk size of db in bytes
    private Long blob_size; // disk size of blobs in bytes

    @GET
    public CompanyStatistics getXml() {
        return this;
    }

    public String getName() {
        return "status.title";
    }

    /**
     * Uses the same key as getName, so the full and short titles match.
     */
    public String getShortName() {
        return getName();
    }

    /**
     * Each call returns a fresh, modifiable list.
     */
    public Collection<DataType> getSupportedFormats() {
        return new ArrayList<DataType>(Arrays.asList(DataType.xml, DataType.json));
    }

    /**
     * Number of times disk blocks were found already in the buffer cache, so that
     * a read was not necessary
     */
    public Long getBlks_hit() {
        return blks_hit;
    }

    /**
     * Number of disk blocks read in this database
     */
    public Long getBlks_read() {
        return blks_read;
    }

    /**
     * Disk size of blobs in bytes
     */
    public Long getBlob_size() {
        return blob_size;
    }

    /**
     * Name of the database
     */
    public String getDbName() {
        return dbName;
    }

    /**
     * Version of PostgreSQL database
     */
    public String getDbVersion() {
        return dbVersion;
    }

    /**
     * Disk size of db in bytes
     */
    public Long getDb_size() {
        return db_size;
    }

    /**
     * Number of backends (usually they are connections) currently connected to this
     * database
     */
    public int getNumbackends() {
        return numbackends;
    }

    /**
     * Number of rows deleted by queries in this database
     */
    public Long getTup_deleted() {
        return tup_deleted;
    }

    /**
     * Number of rows scanned by sequential scans plus index entries returned by
     * index scans in this database
     */
    public Long getTup_fetched() {
        return tup_fetched;
    }

    /**
     * Number of rows inserted by queries in this database
     */
    public Long getTup_inserted() {
        return tup_inserted;
    }

    /**
     * Number of rows returned by queries in this database
     */
    public Long getTup_returned() {
        return tup_returned;
    }

    /**
     * Number of rows updated by queries in this database
     */
    public Long getTup_updated() {
        return tup_updated;
    }

    /**
     * Number of transactions in this database that have been committed
     */
    public Long getXact_commit() {
        return xact_commit;
    }

    /**
     * Number of transactions in this database that have been rolled back
     */
    public Long getXact_rollback() {
        return xact_rollback;
    }

    public void setBlks_hit(Long blks_hit) {
        this.blks_hit = blks_hit;
    }

    public void setBlks_read(Long blks_read) {
        this.blks_read = blks_read;
    }

    public void setBlob_size(Long blob_size) {
        this.blob_size = blob_size;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void setDbVersion(String dbVersion) {
        this.dbVersion = dbVersion;
    }

    public void setDb_size(Long db_size) {
        this.db_size = db_size;
    }

    public void setNumbackends(int numbackends) {
        this.numbackends = numbackends;
    }

    public void setTup_deleted(Long tup_deleted) {
        this.tup_deleted = tup_deleted;
    }

    public void setTup_fetched(Long tup_fetched) {
        this.tup_fetched = tup_fetched;
    }

    public void setTup_inserted(Long tup_inserted) {
        this.tup_inserted = tup_inserted;
    }

    public void setTup_returned(Long tup_returned) {
        this.tup_returned = tup_returned;
    }

    public void setTup_updated(Long tup_updated) {
        this.tup_updated = tup_updated;
    }

    public void setXact_commit(Long xact_commit) {
        this.xact_commit = xact_commit;
    }

    public void setXact_rollback(Long xact_rollback) {
        this.xact_rollback = xact_rollback;
    }

}
