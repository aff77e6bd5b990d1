package cz.talretro.net.server.http.status;

import javax.ws.rs.core.Response;

/**
 * HTTP 502 Bad Gateway: the server, acting as a gateway, got an invalid answer from the server
 * behind it. JAX-RS 1.1 has no constant for it.
 */
public class BadGateway implements Response.StatusType {

	@Override
	public int getStatusCode() {
		return 502;
	}

	@Override
	public Response.Status.Family getFamily() {
		return Response.Status.Family.SERVER_ERROR;
	}

	@Override
	public String getReasonPhrase() {
		return "Bad Gateway";
	}

	@Override
	public String toString() {
		return getReasonPhrase();
	}
}
