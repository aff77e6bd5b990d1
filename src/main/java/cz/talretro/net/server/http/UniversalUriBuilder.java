/*
 * A UriBuilder built on an original URI that runs every path or URI given to fromPath or fromUri
 * through ApiHelper.fixCompanyPathPrefix before the parent class builds from it.
 */
package cz.talretro.net.server.http;

import cz.talretro.api.ApiHelper;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

/**
 * UriBuilder opravujici prefix cesty k firme. Vyzaduje originalni URI.
 */
public class UniversalUriBuilder extends MyUriBuilder {

	public UniversalUriBuilder(URI originalUri) {
		super(originalUri);
	}

	@Override
	public UriBuilder fromPath(String path) {
		return super.fromPath(ApiHelper.fixCompanyPathPrefix(path));
	}

	@Override
	public UriBuilder fromUri(URI uri) {
		return super.fromUri(ApiHelper.fixCompanyPathPrefix(uri));
	}

}
