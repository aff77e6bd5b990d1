package cz.talretro.net.server.cloud;

import javax.annotation.PostConstruct;

import org.ektorp.support.CouchDbRepositorySupport;
import org.ektorp.support.Filter;

/**
 * Design document holding the filter for the changes feed
 * of the central server database.
 */
@Filter(name = "changes", file = "changes_filter.js")
public class CouchChanges extends CouchDbRepositorySupport<CouchChanges> {

	static final String CHANGES_FILTER = "changes";

	public CouchChanges(CouchdbHolder couchdbHolder) {
		super(CouchChanges.class, couchdbHolder.centralServerDb());
	}

	@PostConstruct
	public void start() {
		// Writes the design document at startup so the changes feed can use the "changes" filter.
		initStandardDesignDocument();
	}

}
