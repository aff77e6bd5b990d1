/*
 * Streams a file from a CDN URL back to the client, forwarding the headers of the incoming servlet
 * request. The constructor sends a HEAD request at once and records its status code and its
 * response headers, except Content-Encoding and Content-Type, so the caller can read them before
 * any body is sent. write then sends a GET for the same URL with the same forwarded headers and
 * copies the body to the output. Both requests use the HTTP client taken from the CDNClient
 * component. addRequestHeaders drops Host and rewrites If-None-Match on each call.
 */
package cz.talretro.net.server.services.writers;

import cz.talretro.net.server.http.CDNClient;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSStringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.CloseableHttpClient;

@Produces({ MediaType.APPLICATION_OCTET_STREAM, "*/*" })
public final class CDNOutput implements StreamingOutput {
    private final HttpServletRequest request;
    private final String fileUrl;
    private final int statusCode;
    private final List<Header> responseHeaders;
    private final CloseableHttpClient client;

    // If the HEAD request throws an IOException, construction fails, so every instance carries a
    // status code.
    public CDNOutput(HttpServletRequest request, String fileUrl) throws IOException {
        this.request = request;
        this.fileUrl = fileUrl;
        this.responseHeaders = new ArrayList<>();

        CDNClient cdnClient = FlexiContainer.getMainComponent(CDNClient.class);
        client = cdnClient.getHttpClient();

        HttpHead head = new HttpHead(fileUrl);
        addRequestHeaders(request, head);
        // The HEAD response is closed as soon as its status and headers have been copied.
        try (CloseableHttpResponse response = client.execute(head)) {
            statusCode = response.getStatusLine().getStatusCode();
            saveResponseHeaders(response);
        }
    }

    /**
     * Save all headers from response, except Content-Encoding and Content-Type.
     *
     * @param response to take headers from
     */
    private void saveResponseHeaders(CloseableHttpResponse response) {
        for (Header header : response.getAllHeaders()) {
            String headerName = header.getName();
            // The comparison is case-sensitive, so a header named "content-type" in lower case is
            // kept.
            if (!"Content-Encoding".equals(headerName) && !"Content-Type".equals(headerName)) {
                responseHeaders.add(header);
            }
        }
    }

    /**
     * Add headers from request to the http message
     *
     * @param request to take headers from
     * @param message to be completed with headers from request, except "Host" header
     */
    private void addRequestHeaders(HttpServletRequest request, HttpMessage message) {
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String name = headerNames.nextElement();
            // Host is skipped so the outgoing request does not carry the client's original host to
            // the CDN.
            if ("Host".equals(name)) {
                continue;
            }
            // Each value of a repeated header is added as a separate header, in the order the
            // request gives them.
            Enumeration<String> values = request.getHeaders(name);
            while (values.hasMoreElements()) {
                String value = values.nextElement();

                if ("If-None-Match".equals(name)) {
                    // strip the gzip suffix from the ETag, keeping the closing quote
                    value = WSStringUtils.appendIfMissing(WSStringUtils.removeEnd(value, "-gzip\""), "\"");
                }

                message.addHeader(name, value);
            }
        }
    }


    // Returns the internal list itself, so any changes the caller makes alter it.
    public List<Header> getResponseHeaders() {
        return this.responseHeaders;
    }

    public int getStatusCode() {
        return this.statusCode;
    }


    @Override
    public void write(OutputStream output) throws IOException, WebApplicationException {
        // The GET is a second request, independent of the HEAD made in the constructor.
        HttpGet httpget = new HttpGet(fileUrl);
        addRequestHeaders(request, httpget);
        //do the connection
        try (CloseableHttpResponse response2 = client.execute(httpget)) {
            HttpEntity entity = response2.getEntity();
            // If the response has no entity, nothing is written and the output is not flushed.
            if (entity != null) {
                try (InputStream instream = entity.getContent()) {
                    // The entity stream is closed before the flush.
                    IOUtils.copy(instream, output);
                }
                //send it out
                output.flush();
            }
        }
    }
}
