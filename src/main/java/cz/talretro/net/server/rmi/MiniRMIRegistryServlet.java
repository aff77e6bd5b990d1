/*
 * Servlet-based mini RMI registry that publishes the TalreTroConnector facade, and the
 * BrotherDiscovery facade in cloud configuration, under fixed names. POST calls are routed by
 * facade name. BrotherDiscovery calls are refused with 403 unless the remote address is a known
 * brother address or a loopback address. Every other facade goes to the inherited handling.
 */
package cz.talretro.net.server.rmi;

import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.rmi.registry.ServletRegistry;
import cz.talretro.net.server.brotherdiscovery.BrotherDiscovery;
import cz.talretro.net.server.brotherdiscovery.BrotherDiscoveryService;
import cz.talretro.util.FlexiContainer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MiniRMIRegistryServlet extends ServletRegistry {

    private static final long serialVersionUID = 9022542391024906102L;
    private static final Logger LOG = LoggerFactory.getLogger(MiniRMIRegistryServlet.class);

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try {
            rebind("TalreTroConnector", TalreTroConnectorImpl.getInstance());
            // BrotherDiscovery is bound only in cloud configuration. Otherwise only
            // TalreTroConnector is registered.
            if (FlexiContainer.getMainComponent(ServerConfiguration.class).isCloudConfig()) {
                rebind("BrotherDiscovery", (Remote) FlexiContainer.getMainComponent(BrotherDiscovery.class));
            }
        } catch (RemoteException e) {
            // A binding failure is wrapped in ServletException, so the servlet fails to
            // initialise.
            throw new ServletException(e);
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * Overridden to reject {@code BrotherDiscovery} calls that do not originate from a trusted
     * cluster peer. All other facades go through the default processing.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        String facadeName = parseFacadeName(req.getPathInfo());
        // The name match is exact and case-sensitive, and it runs before super.doPost, so a
        // refused call never reaches the facade.
        if ("BrotherDiscovery".equals(facadeName) && !isTrustedClusterPeer(req)) {
            LOG.warn("Rejected BrotherDiscovery mini-RMI call from untrusted source: {} (remoteAddr={}, remoteHost={})",
                    req.getRequestURI(), req.getRemoteAddr(), req.getRemoteHost());
            res.sendError(HttpServletResponse.SC_FORBIDDEN,
                    "BrotherDiscovery is not accessible from untrusted sources");
            return;
        }
        super.doPost(req, res);
    }

    private boolean isTrustedClusterPeer(HttpServletRequest req) {
        String remoteAddr = req.getRemoteAddr();
        // Without a remote address there is nothing to check, so the call is refused.
        if (remoteAddr == null) {
            return false;
        }

        BrotherDiscoveryService bds = FlexiContainer.getMainComponentIfExists(BrotherDiscoveryService.class);
        // getMainComponentIfExists may yield null when no BrotherDiscoveryService is registered;
        // then only the loopback test below can accept the caller.
        if (bds != null && bds.isBrotherAddress(remoteAddr)) {
            return true;
        }

        try {
            InetAddress addr = InetAddress.getByName(remoteAddr);
            return addr.isLoopbackAddress();
        } catch (UnknownHostException e) {
            LOG.debug("Could not resolve remote address {}", remoteAddr, e);
            return false;
        }
    }
}
