/*
 * Builds no response: it stores the exception as the servlet error-exception attribute of the
 * current request and then rethrows it.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.net.server.HttpCurrentRequest;
import cz.talretro.net.server.cloud.InstanceNotFoundException;

import javax.servlet.RequestDispatcher;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class InstanceNotFoundExceptionMapper implements ExceptionMapper<InstanceNotFoundException> {

	@Override
	public Response toResponse(InstanceNotFoundException exception) {
		HttpCurrentRequest.getCurrentRequest().setAttribute(RequestDispatcher.ERROR_EXCEPTION, exception);
		throw exception;
	}
}
