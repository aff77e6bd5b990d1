package cz.talretro.net.server.http.status;

import javax.ws.rs.core.Response;

/**
 * HTTP 429 Too Many Requests: the client sent too many requests (RFC 6585). JAX-RS 1.1 has no
 * constant for it.
 */
public class TooManyRequests implements Response.StatusType {

	@Override
	public int getStatusCode() {
		return 429;
	}

	@Override
	public Response.Status.Family getFamily() {
		return Response.Status.Family.CLIENT_ERROR;
	}

	@Override
	public String getReasonPhrase() {
		return "Too Many Requests";
	}

	@Override
	public String toString() {
		return getReasonPhrase();
	}
}
