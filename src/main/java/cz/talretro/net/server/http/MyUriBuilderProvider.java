/*
 * Supplies each resource with a MyUriBuilder built from the request's absolute path, which
 * AbsolutePath computes from the URI info and the headers.
 */
package cz.talretro.net.server.http;

import com.sun.jersey.api.core.HttpContext;

import cz.talretro.net.server.services.AbsolutePath;

import java.net.URI;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

/**
 * Provides a URI builder using the scheme, host and port of the request's absolute path.
 */
@Provider
public class MyUriBuilderProvider extends AbstractInjectableProvider<MyUriBuilder> {

	public static MyUriBuilder createMyUriBuilder(UriInfo uriInfo, HttpHeaders httpHeaders) {
		URI originalUri = AbsolutePath.get(uriInfo, httpHeaders);
		// The concrete instance is a UniversalUriBuilder; code that declares MyUriBuilder receives
		// that object.
		return new UniversalUriBuilder(originalUri);
	}

	public MyUriBuilderProvider() {
		super(MyUriBuilder.class);
	}

	@Override
	public MyUriBuilder getValue(HttpContext c) {
		// The request context is passed as the HttpHeaders argument.
		return createMyUriBuilder(c.getUriInfo(), c.getRequest());
	}
}
