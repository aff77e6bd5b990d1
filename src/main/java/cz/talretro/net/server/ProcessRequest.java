/*
 * Contract for handling a Socket, letting IOException propagate to the caller.
 */
package cz.talretro.net.server;

import java.io.IOException;
import java.net.Socket;

public interface ProcessRequest {

    public void handle(Socket socket) throws IOException;
}
