/*
 * Implements SessionRegistry without keeping any state. Each of its six methods throws
 * UnsupportedOperationException with one shared message. So login never returns an AuthSessionId
 * and getConnectedApplicationCount never returns a count, and any caller reaching this class
 * through the interface receives that unchecked exception instead of a result.
 */
package cz.talretro.net.server.tcp;

import cz.talretro.api.ConnectionType;
import cz.talretro.net.connector.AuthSessionId;

public class SessionRegistryImpl implements SessionRegistry {

  @Override
  public AuthSessionId login(String userName) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void logout(AuthSessionId sessionId, String userName) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void keepAlive(AuthSessionId sessionId, String userName, ConnectionType connectionType, String licenseId) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void acquireSession(AuthSessionId sessionId, String userName, ConnectionType connectionType, String licenseId) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void releaseSession(AuthSessionId sessionId, String username, ConnectionType connectionType, String licenseId) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public int getConnectedApplicationCount(ConnectionType connectionType, String licenseId) {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  
}
