/*
 * Maps QueryException to 400 Bad Request with the "400" template, ignoring use4xxError; the
 * message comes from the inherited mapper.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.api.QueryException;

import javax.ws.rs.core.Response;

public class QueryExceptionMapper extends AbstractErrorMapper<QueryException> {
    @Override
    public int getStatusCode(QueryException exception, Throwable realException, boolean use4xxError) {
        return Response.Status.BAD_REQUEST.getStatusCode();
    }

    @Override
    public String getTemplate(QueryException exception, Throwable realException) {
        return "400";
    }
}
