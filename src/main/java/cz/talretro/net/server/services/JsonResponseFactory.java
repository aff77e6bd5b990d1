/*
 * Builds JAX-RS response builders for the service endpoints. The JSON helpers serialize an
 * org.json object to a string, tag it with a JerseyConfig variant and never throw JSONException;
 * it is rethrown unchecked. The failure helpers first run the error text through
 * WSUtils.parseMessageCode, put its message under a reason or message key with any non-empty code
 * beside it, and always answer 400 Bad Request. The status helpers instead attach a StatusResponse
 * entity with a caller-chosen status. Every method returns an unbuilt ResponseBuilder, so callers
 * can still add headers before build().
 */
package cz.talretro.net.server.services;

import cz.talretro.net.server.http.JerseyConfig;
import cz.talretro.net.server.services.data.StatusResponse;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.WSUtils;
import cz.talretro.vo.MessageCode;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods; the private constructor blocks instantiation.
 */
public final class JsonResponseFactory {
    private static final Logger LOG = LoggerFactory.getLogger(JsonResponseFactory.class);

    private JsonResponseFactory() {
    }

    public static ResponseBuilder jsonSuccessResponse() {
        return jsonSuccessResponse(new JSONObject());
    }

    /**
     * Mutates the given object and adds success=true only when the key is absent, so a caller may
     * preset success=false and still get 200 OK. Example: {"id":5} is sent as
     * {"id":5,"success":true}.
     */
    public static ResponseBuilder jsonSuccessResponse(final JSONObject jo) {
        LOG.debug("jsonSuccessResponse(jo={})", jo);
        try {
            if (!jo.has("success")) {
                jo.put("success", true);
            }
            return Response.ok().entity(jo.toString()).variant(JerseyConfig.JAVASCRIPT_VARIANT);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static ResponseBuilder jsonFailResponse(final String error) {
        return jsonFailResponse(error, null);
    }

    /**
     * Body shape: {"success":false,"errors":{"reason":msg,"messageCode":mc,"code":code}}.
     * messageCode is present only when the parsed code is non-empty, and code only when the
     * argument is non-null. The HTTP status stays 400 whatever code holds.
     */
    public static ResponseBuilder jsonFailResponse(final String error, final String code) {
        LOG.debug("jsonFailResponse(error={})", error);
        try {
            final MessageCode mc = WSUtils.parseMessageCode(error);
            final JSONObject jo = new JSONObject();
            jo.put("success", false);
            final JSONObject errors = new JSONObject();
            errors.put("reason", mc.getMsg());
            if (WSStringUtils.isNotEmpty(mc.getCode())) {
                errors.put("messageCode", mc.getCode());
            }
            if (code != null) {
                errors.put("code", code);
            }
            jo.put("errors", errors);
            return Response.status(Status.BAD_REQUEST)
                    .entity(jo.toString()).variant(JerseyConfig.JAVASCRIPT_VARIANT);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This is a flat message under a "talretro" root with version "1.0", served as JSON_VARIANT
     * rather than the JAVASCRIPT_VARIANT used by jsonFailResponse.
     */
    public static ResponseBuilder jsonFailMessageResponse(final String error) {
        LOG.debug("jsonFailMessageResponse(error={})", error);
        try {
            final MessageCode mc = WSUtils.parseMessageCode(error);
            final JSONObject jo = new JSONObject();
            jo.put("success", false);
            jo.put("version", "1.0");
            jo.put("message", mc.getMsg());
            // The "message@messageCode" key is written only when the parsed code is non-empty;
            // otherwise the object carries just success, version and message.
            if (WSStringUtils.isNotEmpty(mc.getCode())) {
                jo.put("message@messageCode", mc.getCode());
            }
            final JSONObject talretro = new JSONObject();
            talretro.put("talretro", jo);
            return Response.status(Status.BAD_REQUEST)
                    .entity(talretro.toString()).variant(JerseyConfig.JSON_VARIANT);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The status is passed in, not fixed, and no variant is set, so the StatusResponse entity is
     * serialized by whatever body writer Jersey selects for the request.
     */
    public static ResponseBuilder successResponse(final Status status, final String message) {
        LOG.debug("xmlSuccessResponse(status={}, message={})", status, message);
        return Response.status(status).entity(new StatusResponse(true, message));
    }

    /**
     * The error text is stored unchanged, without the message-code parsing done by the JSON
     * failure helpers.
     */
    public static ResponseBuilder failResponse(final Status status, final String error) {
        LOG.debug("xmlFailResponse(status={}, error={})", status, error);
        return Response.status(status).entity(new StatusResponse(false, error));
    }
}
