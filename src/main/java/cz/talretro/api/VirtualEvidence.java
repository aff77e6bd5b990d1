package cz.talretro.api;


/**
 * Evidence VirtualEvidence of the company engine.
 */
public interface VirtualEvidence extends RequestContextProvider {

	BundleAccessor getBundleAccesor(String langCode, RequestContext requestContext);

	int getFormId();

	String getName(RequestContext requestContext);
}
