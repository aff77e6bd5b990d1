/*
 * Ektorp repository that queries precreate documents through named CouchDB views, each defined in
 * the JSON file its @View annotation names. Every query keys first on instance and then narrows by
 * legislativa, db version or last-modify date with ComplexKey arrays. These rely on CouchDB
 * collation, in which [instance] sorts before any longer array that starts with it.
 * Single-document lookups use limit(1) with includeDocs and report no match as null.
 */
package cz.talretro.net.server.cloud;

import java.util.Date;
import java.util.List;

import org.ektorp.ComplexKey;
import org.ektorp.CouchDbConnector;
import org.ektorp.ViewQuery;
import org.ektorp.ViewResult;
import org.ektorp.support.CouchDbRepositorySupport;
import org.ektorp.support.View;

public class CouchPrecreateViews extends CouchDbRepositorySupport<CouchPrecreate> {

    private static final String BY_INSTANCE_LEGISLATIVA = "by_instance_legislativa";

    private static final String BY_INSTANCE_DBVERSION = "by_instance_dbversion";

    private static final String BY_INSTANCE_LEGISLATIVA_DBVERSION = "by_instance_legislativa_dbversion";


    private static final String BY_INSTANCE_LASTMODIFY = "by_instance_lastmodify";

    /**
     * Binds the repository to CouchPrecreate so that rows returned with their documents map to
     * that class.
     */
    public CouchPrecreateViews(CouchDbConnector db) {
        super(CouchPrecreate.class, db);
    }

    @View(name = BY_INSTANCE_LEGISLATIVA, file = "precreates_established_establishing_updating_by_instance_legislativa.json")
    public int countPrecreatedOrCreatingByInstanceAndLegislativa(String instance, String legislativa) {
        ViewQuery query = createQuery(BY_INSTANCE_LEGISLATIVA)
                .key(ComplexKey.of(instance, legislativa));
        List<ViewResult.Row> rows = db.queryView(query).getRows();
        // Takes the first row's value as the count; when no row comes back no key matched, and the
        // method reports 0.
        return rows.isEmpty() ? 0 : rows.get(0).getValueAsInt();
    }

    @View(name = BY_INSTANCE_DBVERSION, file = "precreates_established_by_instance_dbversion.json")
    public CouchPrecreate getOneEstablishedForUpdating(String instance, int maxDbVersion) {
        // Range runs from [instance] up to but excluding [instance, maxDbVersion]: with
        // maxDbVersion 5, keys carrying 3 or 4 match and 5 does not; ascending key order with
        // limit 1 returns the first match in that range.
        ViewQuery query = createQuery(BY_INSTANCE_DBVERSION)
                .startKey(ComplexKey.of(instance))
                .endKey(ComplexKey.of(instance, maxDbVersion))
                .inclusiveEnd(false)
                .limit(1)
                .includeDocs(true);
        List<CouchPrecreate> precreates = db.queryView(query, CouchPrecreate.class);
        return precreates.isEmpty() ? null : precreates.get(0);
    }

    @View(name = BY_INSTANCE_LEGISLATIVA_DBVERSION, file = "precreates_established_by_instance_legislativa_dbversion.json")
    public CouchPrecreate getOneEstablishedForRenaming(String instance, String legislativa, int dbVersion) {
        ViewQuery query = createQuery(BY_INSTANCE_LEGISLATIVA_DBVERSION)
                .key(ComplexKey.of(instance, legislativa, dbVersion))
                .limit(1)
                .includeDocs(true);
        List<CouchPrecreate> precreates = db.queryView(query, CouchPrecreate.class);
        return precreates.isEmpty() ? null : precreates.get(0);
    }

    public CouchPrecreate getOneEstablishedForRenaming(String instance, String legislativa) {
        // the empty object sorts after any db version, so every version of the legislation matches
        ViewQuery query = createQuery(BY_INSTANCE_LEGISLATIVA_DBVERSION)
                .startKey(ComplexKey.of(instance, legislativa))
                .endKey(ComplexKey.of(instance, legislativa, ComplexKey.emptyObject()))
                .limit(1)
                .includeDocs(true);
        List<CouchPrecreate> precreates = db.queryView(query, CouchPrecreate.class);
        return precreates.isEmpty() ? null : precreates.get(0);
    }

    @View(name = BY_INSTANCE_LASTMODIFY, file = "precreates_establishing_renaming_updating_by_instance_lastmodify.json")
    public List<CouchPrecreate> findStalePrecreatesByInstanceAndLastModify(String instance, Date maxLastModify) {
        // Unlike the db version lookup, the end key here is inclusive and there is no limit, so
        // every matching document up to and including [instance, maxLastModify] is returned.
        ViewQuery query = createQuery(BY_INSTANCE_LASTMODIFY)
                .startKey(ComplexKey.of(instance))
                .endKey(ComplexKey.of(instance, maxLastModify))
                .includeDocs(true);
        return db.queryView(query, CouchPrecreate.class);
    }

}
