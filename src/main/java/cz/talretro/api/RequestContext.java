package cz.talretro.api;


/**
 * Resources of one request in a company (user, company, open database work). Closed at the end
 * of the request.
 */
public interface RequestContext extends AutoCloseable {

	UserContext getUserContext();

	CompanyContext getCompanyContext();

	@Override
	void close();
}
