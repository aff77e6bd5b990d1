/*
 * Declares operations for logging users in and out of sessions keyed by AuthSessionId, keeping
 * them alive, acquiring and releasing them per connection type and license, and counting connected
 * applications.
 */
package cz.talretro.net.server.tcp;

import cz.talretro.api.ConnectionType;
import cz.talretro.net.connector.AuthSessionId;

public interface SessionRegistry {

  AuthSessionId login(String userName);

  void logout(AuthSessionId sessionId, String userName);

  void keepAlive(AuthSessionId sessionId, String userName, ConnectionType connectionType, String licenseId);

  void acquireSession(AuthSessionId sessionId, String userName, ConnectionType connectionType, String licenseId);

  void releaseSession(AuthSessionId sessionId, String userName, ConnectionType connectionType, String licenseId);

  public int getConnectedApplicationCount(ConnectionType connectionType, String licenseId);
}
