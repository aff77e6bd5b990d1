package cz.talretro.net.server.http.status;

import javax.ws.rs.core.Response;

/**
 * HTTP 504 Gateway Timeout: the server, acting as a gateway, got no answer in time from the
 * server behind it. JAX-RS 1.1 has no constant for it.
 */
public class GatewayTimeout implements Response.StatusType {

	@Override
	public int getStatusCode() {
		return 504;
	}

	@Override
	public Response.Status.Family getFamily() {
		return Response.Status.Family.SERVER_ERROR;
	}

	@Override
	public String getReasonPhrase() {
		return "Gateway Timeout";
	}

	@Override
	public String toString() {
		return getReasonPhrase();
	}
}
