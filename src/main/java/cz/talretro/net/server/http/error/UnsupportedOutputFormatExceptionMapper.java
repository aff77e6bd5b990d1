package cz.talretro.net.server.http.error;

import cz.talretro.service.UnsupportedOutputFormatException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * Mapper výjimky, která značí požadavek na server o výstup, který server není schopen
 * poskytnout.
 */
@Provider
public class UnsupportedOutputFormatExceptionMapper extends AbstractErrorMapper<UnsupportedOutputFormatException>{

	@Override
	public int getStatusCode(final UnsupportedOutputFormatException exception, final Throwable realException, final boolean use4xxError) {
		// Always 406, whatever use4xxError says.
		return Response.Status.NOT_ACCEPTABLE.getStatusCode();
	}

	@Override
	public String getTemplate(final UnsupportedOutputFormatException exception, final Throwable realException) {
		return "406";
	}

}
