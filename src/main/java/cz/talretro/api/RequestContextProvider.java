package cz.talretro.api;


/**
 * Opens request contexts of a company.
 */
public interface RequestContextProvider {

	RequestContext getRequestContext(UserContext userContext);
}
