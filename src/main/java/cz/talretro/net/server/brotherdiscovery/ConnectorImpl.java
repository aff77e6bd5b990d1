/*
 * HTTP transport for the RMI layer: it posts serialized calls with a custom content type and
 * returns the raw response bytes. Sync calls go through a pooled commons-httpclient, and async
 * calls go through a shared AsyncHttpClient. Loading the class registers a process-wide https
 * Protocol on port 443 backed by MySSLProtocolSocketFactory, so every commons-httpclient https
 * request in the JVM uses that factory.
 */
package cz.talretro.net.server.brotherdiscovery;

import cz.talretro.net.rmi.Connector;

import java.io.IOException;
import java.util.concurrent.Future;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.asynchttpclient.AsyncHandler;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.BoundRequestBuilder;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorImpl implements Connector
{
    static final Logger LOG = LoggerFactory.getLogger(ConnectorImpl.class);

    private static final MultiThreadedHttpConnectionManager CONNECTION_MANAGER =
        new MultiThreadedHttpConnectionManager();

    private static final HttpClient CLIENT = new HttpClient(CONNECTION_MANAGER);

    /**
     * Shared with HostStateAsyncCheck in the discovery service; created once in the static block.
     */
    public static final AsyncHttpClient ASYNC_HTTP_CLIENT;

    static {
        Protocol protocol =
            new Protocol("https", new MySSLProtocolSocketFactory(), 443);
        // registerProtocol replaces the https handler globally, not just for CLIENT.
        Protocol.registerProtocol("https", protocol);

        ASYNC_HTTP_CLIENT = Dsl.asyncHttpClient();
    }

    public byte[] getPostConnection(String url, byte[] content)
        throws IOException
    {
        LOG.debug("HTTP request POST {}", url);

        PostMethod post = new PostMethod(url);
        post.setRequestHeader("Content-Type", "application/talretro-rmi");
        post.setRequestHeader("X-Is-Secure", "on");
        post.setRequestEntity(new ByteArrayRequestEntity(content));
        try {
            CLIENT.executeMethod(post);
            // The body is read fully before the finally block returns the connection to the pool.
            return post.getResponseBody();
        } finally {
            post.releaseConnection();
        }
    }

    public Future<Response> getPostConnectionAsync(String url, byte[] content, AsyncHandler<Response> handler)
            throws IOException
    {
        LOG.debug("Async HTTP request POST {}", url);

        BoundRequestBuilder request = ASYNC_HTTP_CLIENT.preparePost(url)
                .addHeader("Content-Type", "application/talretro-rmi")
                .addHeader("X-Is-Secure", "on")
                .setBody(content);
        // Returns at once; the handler receives the response later.
        return request.execute(handler);
    }

    public void closeIdleConnections()
    {
        // An idle time of zero closes every connection currently idle in the pool.
        CONNECTION_MANAGER.closeIdleConnections(0);
    }
}
