/*
 * Jersey provider that builds HttpParams for each request, adding the query parameters first and
 * then the form parameters.
 */
package cz.talretro.net.server.http;

import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.core.HttpRequestContext;
import com.sun.jersey.api.representation.Form;
import com.sun.jersey.spi.container.ContainerRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.ws.rs.ext.Provider;

@Provider
public class HttpParamsProvider extends AbstractInjectableProvider<HttpParams> {

	public static HttpParams createHttpParams(HttpRequestContext request) {
		HttpParams result = new HttpParams();

		result.addAll(request.getQueryParameters());

		if (request instanceof ContainerRequest) {
			InputStream entityInputStream = ((ContainerRequest) request).getEntityInputStream();

			// Rewinds an in-memory body to its mark, which is the start unless it was marked, so
			// the body can be read again.
			if (entityInputStream instanceof ByteArrayInputStream) {
				((ByteArrayInputStream) entityInputStream).reset();
			}

			// A Form already stored in the request properties under the lowercased Form class name
			// is reused instead of reading the form parameters from the request.
			Form decodedForm = (Form) ((ContainerRequest) request).getProperties().get(Form.class.getName().toLowerCase());

			if (decodedForm != null) {
				result.addAll(decodedForm);
			} else {
				result.addAll(request.getFormParameters());
			}
		} else {
			result.addAll(request.getFormParameters());
		}

		return result;
	}

	public HttpParamsProvider() {
		super(HttpParams.class);
	}

	@Override
	public HttpParams getValue(HttpContext c) {
		return createHttpParams(c.getRequest());
	}
}
