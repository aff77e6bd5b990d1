/*
 * Answers GET /status with a Status built fresh on each call from server-wide counters and the JVM
 * runtime.
 */
package cz.talretro.net.server.services;

import com.sun.jersey.spi.resource.Singleton;

import cz.talretro.net.server.TalreTroServer;
import cz.talretro.net.server.tcp.ConnectionRegistry;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

@Singleton
@Path("/status")
public class StatusService {

    @GET
    public Status getVersion() {
        Status status = new Status();
        // The license name is a fixed string rather than read from the license record.
        status.licenseName = "EXAMPLECORP";
        status.loggedUser = ConnectionRegistry.getInstance().getConnectedApplicationCount();
        status.version = TalreTroServer.getVersion();
        status.startupTime = TalreTroServer.getStartupTime();
        status.bytesRead = TalreTroServer.bytesIn.get();
        status.bytesWritten = TalreTroServer.bytesOut.get();
        
        status.memoryHeap = Runtime.getRuntime().totalMemory();
        // Used memory is total heap minus free memory; for example, 512 MB total with 200 MB free
        // gives 312 MB. The two values are read by separate calls.
        status.memoryUsed = status.memoryHeap - Runtime.getRuntime().freeMemory();
        
        return status;
    }
}
