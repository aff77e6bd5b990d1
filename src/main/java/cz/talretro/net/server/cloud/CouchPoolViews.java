/*
 * Generic repository for pool documents of type T. findAll reads the "all" view and findByInstance
 * reads the "by_instance" view; subclasses such as CouchDbServerPoolViews declare both views.
 */
package cz.talretro.net.server.cloud;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import org.ektorp.CouchDbConnector;
import org.ektorp.ViewQuery;
import org.ektorp.ViewResult;
import org.ektorp.support.CouchDbRepositorySupport;
import org.ektorp.util.Exceptions;

public class CouchPoolViews<T> extends CouchDbRepositorySupport<T> {
	protected static final String ALL = "all";
	protected static final String BY_INSTANCE = "by_instance";
	protected static final String BY_HOST_AND_PORT = "by_host_and_port";

	private Class<T> poolClass;
	private ObjectMapper objectMapper;

	public CouchPoolViews(Class<T> poolClass, CouchDbConnector db) {
		super(poolClass, db);
		this.poolClass = poolClass;
		this.objectMapper = new MyJacksonObjectMapperFactory()
				.createObjectMapper(db);
	}

	public List<T> findAll() {
		return queryView(ALL);
	}

	public T findByInstance(String instance) {
		ViewQuery query = createQuery(BY_INSTANCE).key(instance)
				.includeDocs(true);
		ViewResult viewResult = db.queryView(query);
		// No matching row yields null, and when several rows match only the first is used.
		if (viewResult.isEmpty()) {
			return null;
		}

		ViewResult.Row row = viewResult.getRows().get(0);
		// A row without a document means the view names a pool, whose _id comes from the row
		// value, that has no document; this is reported as a RuntimeException.
		if (row.getDoc() == null) {
			throw new RuntimeException("Pool " + row.getValueAsNode().get("_id") + " is defined for instance '" + instance + "', but doesn't exist!");
		}

		String doc = row.getDoc();

		try {
			// The document arrives as JSON text and is mapped with this class's own ObjectMapper,
			// and an IOException is rethrown unchecked through Exceptions.propagate.
			return objectMapper.readValue(doc, poolClass);
		} catch (IOException e) {
			throw Exceptions.propagate(e);
		}
	}
}
