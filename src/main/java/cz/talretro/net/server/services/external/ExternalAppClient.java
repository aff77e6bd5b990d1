/*
 * Forwards an incoming JAX-RS request to an external application and relays its answer. invoke
 * builds the outgoing request: the app URL plus the original path, the query parameters and the
 * filtered headers, fixed Accept headers, and a callback token and URL. It also adds the body for
 * methods that carry one. handleExternalAppRequest runs the request asynchronously, collecting
 * status, headers and body into an ExternalAppInvocation, and waits up to three seconds. Errors,
 * timeouts and HTML answers go to the supplied JerseyResponseBuilder. Other answers are streamed
 * straight into the servlet response, and invoke then returns null.
 */
package cz.talretro.net.server.services.external;

import com.sun.jersey.api.core.HttpRequestContext;
import com.sun.jersey.spi.container.ContainerRequest;

import cz.talretro.io.ByteArrayIfExceedFileOutputStream;
import cz.talretro.net.server.http.MyUriConnegFilter;
import cz.talretro.util.WSStreamUtil;
import cz.talretro.vo.ExternalAppInfo;

import io.netty.handler.codec.http.HttpHeaders;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.asynchttpclient.AsyncCompletionHandler;
import org.asynchttpclient.AsyncHandler;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.BoundRequestBuilder;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.HttpResponseBodyPart;
import org.asynchttpclient.HttpResponseStatus;
import org.asynchttpclient.RequestBuilder;
import org.asynchttpclient.request.body.generator.InputStreamBodyGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExternalAppClient {

    private static final Logger LOG = LoggerFactory.getLogger(ExternalAppClient.class);

    public final static String CALLBACK_TOKEN_HEADER = "X-FlexiBee-Callback-AuthToken";
    public final static String CALLBACK_URL_HEADER = "X-FlexiBee-Callback-Url";

    /**
     * Names are stored lowercase and matched against the lowercased incoming name. They cover
     * credentials, hop-by-hop connection headers and the Accept family, which invoke replaces with
     * fixed values.
     */
    private final static HashSet<String> DONT_PROXY_HEADERS = new HashSet<>(Arrays.asList(
            "authorization", "cookie", "host", "accept", "accept-encoding", "accept-charset",
            "proxy-connection", "connection", "keep-alive", "transfer-encoding", "te", "trailer",
            "proxy-authorization", "proxy-authenticate", "upgrade"
    ));

    /**
     * Lowercase method names whose entity is never forwarded; any other method, such as POST or
     * PUT, gets the body.
     */
    private static final Set<String> METHODS_WITHOUT_BODY = new HashSet<>(Arrays.asList(
            "get", "head", "options", "trace"
    ));

    private void copyHeaders(HttpRequestContext request, RequestBuilder externalAppRequest) {
        // Each value of a multi-valued header is added separately, so repeated headers stay
        // repeated.
        for (Map.Entry<String, List<String>> parameter : request.getRequestHeaders().entrySet()) {
            String headerName = parameter.getKey();
            if (DONT_PROXY_HEADERS.contains(headerName.toLowerCase())) {
                continue;
            }

            for (String headerValue : parameter.getValue()) {
                externalAppRequest.addHeader(headerName, headerValue);
            }
        }
    }

    private void copyQueryParams(UriInfo uriInfo, RequestBuilder externalAppRequest) {
        for (Map.Entry<String, List<String>> parameter : uriInfo.getQueryParameters().entrySet()) {
            String parameterName = parameter.getKey();

            for (String parameterValue : parameter.getValue()) {
                externalAppRequest.addQueryParam(parameterName, parameterValue);
            }
        }
    }

    public Response invoke(ExternalAppInfo externalApp, UriInfo uriInfo, HttpRequestContext request, HttpServletResponse rawResponse, JerseyResponseBuilder jerseyResponseBuilder) {
        // Takes the matched URI third from the end, so at least three matched URIs are required or
        // get throws IndexOutOfBoundsException.
        String callbackUrl = uriInfo.getBaseUri().toString() + uriInfo.getMatchedURIs().get(uriInfo.getMatchedURIs().size() - 3);

        RequestBuilder externalAppRequest = new RequestBuilder(request.getMethod());
        String externalAppUrl = externalApp.getUrl();
        if (externalAppUrl.endsWith("/")) {
            externalAppUrl = externalAppUrl.substring(0, externalAppUrl.length() - 1);
        }
        externalAppRequest.setUrl(externalAppUrl + MyUriConnegFilter.getOriginalPath());
        copyQueryParams(uriInfo, externalAppRequest);
        copyHeaders(request, externalAppRequest);
        externalAppRequest.addHeader("Accept", "*/*");
        externalAppRequest.addHeader("Accept-Charset", "utf-8");
        // Identity encoding asks for an uncompressed body, which respondWithRawData copies byte
        // for byte.
        externalAppRequest.addHeader("Accept-Encoding", "identity");
        // The short, five-minute token lets the external app call back as the current user;
        // generateToken throws if no authenticator is set.
        externalAppRequest.addHeader(CALLBACK_TOKEN_HEADER, ExternalAppAuth.generateToken(false));
        externalAppRequest.addHeader(CALLBACK_URL_HEADER, callbackUrl);

        if (!METHODS_WITHOUT_BODY.contains(request.getMethod().toLowerCase())) {
            // Only a ContainerRequest exposes its entity stream; other request types are forwarded
            // without a body even for POST.
            if (request instanceof ContainerRequest) {
                InputStream entityInputStream = ((ContainerRequest) request).getEntityInputStream();
                // the buffered entity may already have been read, rewind it
                if (entityInputStream instanceof ByteArrayInputStream) {
                    ((ByteArrayInputStream) entityInputStream).reset();
                }
                externalAppRequest.setBody(new InputStreamBodyGenerator(entityInputStream));
            }
        }

        // The client is closed when the try block ends, which is safe because
        // handleExternalAppRequest has already waited for the response. An IOException from
        // closing becomes a 500 response carrying the message.
        try (AsyncHttpClient httpClient = Dsl.asyncHttpClient()) {
            BoundRequestBuilder request2 = httpClient.prepareRequest(externalAppRequest.build());
            return handleExternalAppRequest(request2, rawResponse, jerseyResponseBuilder);
        } catch (IOException e) {
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    private Response handleExternalAppRequest(BoundRequestBuilder externalAppRequest, final HttpServletResponse response, JerseyResponseBuilder jerseyResponseBuilder) {
        final ExternalAppInvocation result = new ExternalAppInvocation();
        // The handler callbacks fill the shared result object in order: status, then headers, then
        // body parts.
        Future<Void> future = externalAppRequest.execute(new AsyncCompletionHandler<Void>() {

            @Override
            public AsyncHandler.State onStatusReceived(HttpResponseStatus status) throws Exception {
                int statusCode = status.getStatusCode();
                result.status = statusCode;
                // Aborting on 400 or above skips the header and body callbacks, so headers and
                // body stay null, but the error makes isOk false and routes the result to the
                // builder.
                if (statusCode >= 400) {
                    result.error = "Chyba " + status.getStatusCode() + " (" + status.getStatusText() + ")";
                    return AsyncHandler.State.ABORT;
                } else {
                    return AsyncHandler.State.CONTINUE;
                }
            }

            @Override
            public AsyncHandler.State onHeadersReceived(HttpHeaders headers) throws Exception {
                result.headers = headers.copy();
                // A fresh buffer is created per response; it is named to spill to a file once its
                // data grows large.
                result.body = new ByteArrayIfExceedFileOutputStream();

                String contentType = headers.get("Content-Type");
                result.html = (contentType != null) && contentType.toLowerCase().contains("html");
                return AsyncHandler.State.CONTINUE;
            }

            @Override
            public AsyncHandler.State onBodyPartReceived(HttpResponseBodyPart content) throws Exception {
                result.body.write(content.getBodyPartBytes());
                return AsyncHandler.State.CONTINUE;
            }

            @Override
            public Void onCompleted(org.asynchttpclient.Response resp) throws Exception {
                return null;
            }

        });

        try {
            // The wait is capped at three seconds; a slower app yields a timeout result even if
            // the response is still arriving.
            if (future != null) {
                future.get(3, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            result.error = e.getMessage();
        } catch (ExecutionException e) {
            // A timeout raised inside the client arrives wrapped in ExecutionException and is
            // treated the same as the wait's own timeout.
            if (e.getCause() instanceof TimeoutException) {
                result.timeout = true;
            } else {
                result.error = e.getMessage();
            }
        } catch (TimeoutException e) {
            result.timeout = true;
        }

        // HTML answers are handed to the builder even when successful; only non-HTML success is
        // passed through raw.
        if (!result.isOk() || result.html) {
            return jerseyResponseBuilder.build(result);
        } else {
            respondWithRawData(result, response);
            return null;
        }
    }

    private void respondWithRawData(ExternalAppInvocation result, HttpServletResponse response) {
        // Status and every header from the external app are copied unchanged before the body,
        // since headers must be set before the output stream is written.
        response.setStatus(result.status);
        result.headers.entries().forEach(header -> response.addHeader(header.getKey(), header.getValue()));
        try {
            WSStreamUtil.copy(result.body.getData(), response.getOutputStream());
        } catch (IOException e) {
            // The IOException is wrapped unchecked because the caller has already committed to
            // returning null.
            throw new RuntimeException(e);
        }
    }
}
