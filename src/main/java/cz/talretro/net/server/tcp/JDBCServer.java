/*
 * Authenticates a client's buffered connect request and, if it passes, opens and logs in to a
 * PostgreSQL backend on the client's behalf, returning that socket. handle wraps the ByteBuffer in
 * a stream. authenticate parses a NUL-terminated preamble (magic, version, server address, user,
 * session ids, database) followed by a PostgreSQL startup packet, and doAuthenticate checks the
 * session, database state, access rights and license. createHandlers then registers the
 * connection, rewrites the startup arguments with mangled user and database names, sends them to
 * the backend and answers its cleartext or MD5 password request. The current host, port and
 * company id set during authentication are cleared in handle's finally block when the request
 * ends.
 */
package cz.talretro.net.server.tcp;

import com.fasterxml.jackson.databind.util.ByteBufferBackedInputStream;

import cz.talretro.api.ConnectionType;
import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.api.HostAndPort;
import cz.talretro.net.connector.AuthSessionId;
import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.CompanySessionId;
import cz.talretro.net.connector.ServerAuthenticator;
import cz.talretro.net.server.CurrentHostAndPort;
import cz.talretro.net.server.DatabaseManager;
import cz.talretro.net.server.TalreTroServer;
import cz.talretro.net.server.database.DbConnConfig;
import cz.talretro.net.server.database.DbNameMangling;
import cz.talretro.net.server.login.UserLoginManager;
import cz.talretro.net.server.monitor.ServerThreadPoolMonitor;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.WSNotAuthorizedException;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSUtils;
import cz.talretro.util.jdbc.TracedApplicationName;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.AccessInfo;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBCServer {

  private static final Logger LOG = LoggerFactory.getLogger(JDBCServer.class);
  /**
   * Byte width of the length word that PostgreSQL counts inside each message length; used when
   * sizing the password message.
   */
  private static final int SIZE_OF_INT = 4;
  /**
   * Supplies the session authentication, the central server database lookups and the backend host,
   * port and name mangling.
   */
  private final DatabaseManager databaseManager;
  /**
   * Told about each backend connect, labelled with the connection URL and user.
   */
  private final ServerThreadPoolMonitor poolMonitor;

  /**
   * Raised by checkClientServerVersion; handle catches it, logs its message and returns a failed
   * result.
   */
  private static final class ClientServerVersionMismatchException extends Exception
  {

    private static final long serialVersionUID = 542562862649956042L;

    ClientServerVersionMismatchException(String clientVersion, String serverVersion)
    {
      super("Version mismatch, client: '" + clientVersion + "', server: '" + serverVersion + "'");
    }
  }

  /**
   * Receives one addConnection call per authenticated request, before the backend socket is
   * opened.
   */
  private final ConnectionRegistry connectionRegistry;
  public JDBCServer(DatabaseManager databaseManager, ServerThreadPoolMonitor poolMonitor, ConnectionRegistry connectionRegistry) {
    this.databaseManager = databaseManager;
    this.poolMonitor = poolMonitor;
    this.connectionRegistry = connectionRegistry;
  }

  /**
   * Reads one NUL-terminated string of at most length bytes, stopping after the NUL or after
   * length bytes, whichever comes first. The buffer has one spare slot that stays zero, so
   * indexOf(0) always finds an end even when no NUL arrives. For example, read(in, 9) on
   * "JDWSJDWS\0" consumes nine bytes and returns the eight letters, while a longer field is cut at
   * length bytes and its remainder is left in the stream. End of stream before that throws
   * MoreDataNeededException.
   */
  private static String read(InputStream is, int length) throws IOException, MoreDataNeededException {
    int offset = 0;
    byte data[] = new byte[length + 1];

    while (offset < length) {
      int character;
      if ((character = is.read()) < 0) {
        throw new MoreDataNeededException();
      }
      data[offset++] = (byte) character;
      if (character == 0) {
        break;
      }
    }

    var rawData = new String(data, StandardCharsets.UTF_8);
    var trimmedData = rawData.substring(0, rawData.indexOf(0));
        
    return trimmedData;
  }
  
  /**
   * Mutable holder filled in stages: readAuthData sets auth, args, protocolVersion and
   * databaseName, doAuthenticate adds connectionType and licenseId, and createHandlers later
   * overwrites the user and database entries in args.
   */
  public static class AuthPair {

    public ServerAuthenticator auth;
    public ConnectionType connectionType;
    public String databaseName;
    public String licenseId;
    public int protocolVersion;
    /**
     * Startup parameters in arrival order, which is the order they are forwarded to the backend.
     */
    public Map<String, String> args;

    @Override
    public String toString() {
      return ReflectionToStringBuilder.toString(this);
    }
  }

  /**
   * Accepts a client version of SNAPSHOT in any case, or one that WSUtils reports compatible with
   * the server's. Otherwise it throws unless the two are equal ignoring case or the server version
   * is null, so a null server version lets any client through.
   */
  private static void checkClientServerVersion(String clientVersion) throws ClientServerVersionMismatchException {
    LOG.trace("checkClientServerVersion(clientVersion={})", clientVersion);

    String serverVersion = TalreTroServer.getVersion();

    if (clientVersion != null
            && ("SNAPSHOT".equalsIgnoreCase(clientVersion) || WSUtils.isCompatibleVersion(serverVersion, clientVersion))) {
      return;
    }

    if (serverVersion != null && !serverVersion.equalsIgnoreCase(clientVersion)) {
      throw new ClientServerVersionMismatchException(clientVersion, serverVersion);
    }
  }

  /**
   * Parses the client preamble as a fixed sequence of NUL-terminated fields, each with its own
   * maximum length, then the PostgreSQL startup packet. Returns null when the magic does not
   * match, without reading further.
   */
  private static AuthPair readAuthData(InputStream in) throws ClientServerVersionMismatchException, IOException, MoreDataNeededException {
    int length = "JDWSJDWS".length();
    // Allows nine bytes so the eight magic letters and their NUL terminator are consumed together.
    String magic = read(in, length + 1);
    LOG.debug("Read magic " + magic);
    if (!"JDWSJDWS".equals(magic)) {
      LOG.error("Error reading magic");
      return null;
    }
    ServerAuthenticator sa = new ServerAuthenticator();
    String version = read(in, 128);
    // Checked before any further field is read, so a mismatch aborts parsing with the rest of the
    // buffer unread.
    checkClientServerVersion(version);
    LOG.trace("Reading server name");
    sa.setServerName(read(in, 512));
    LOG.trace("Reading server port");
    sa.setServerPort(read(in, 255));
    LOG.trace("Reading user");
    sa.setUser(read(in, 512));
    LOG.trace("Reading authSessionId");
    String authSessionId = read(in, 512);
    sa.setAuthSessionId(new AuthSessionId(authSessionId));
    LOG.trace("Reading companySessionId");
    String companySessionId = read(in, 512);
    LOG.trace("Reading databasename");
    String databaseId = read(in, 512);
    // The database id read here is part of the company session id and is also the database name
    // used for all later lookups.
    sa.setCompanySessionId(new CompanySessionId(companySessionId, databaseId));

    Map<String, String> args = new LinkedHashMap<>();
    int protocolVersion = readPostgreSQLArgs(in, args);

    AuthPair pair = new AuthPair();
    pair.auth = sa;
    pair.args = args;
    pair.protocolVersion = protocolVersion;
    pair.databaseName = databaseId;
    return pair;
  }

  /**
   * Reads the PostgreSQL startup packet body: the length word is skipped, the protocol version is
   * returned, and key/value pairs are added to args until an empty key, which is the packet's
   * closing NUL. A repeated key keeps its first position in a LinkedHashMap but takes the later
   * value.
   */
  public static int readPostgreSQLArgs(InputStream in, Map<String, String> args) throws IOException, MoreDataNeededException {
    // DataInputStream adds no buffering, so the bytes after the two ints are still read straight
    // from in by read().
    DataInputStream data = new DataInputStream(in);
    int protocolVersion;
    try {
      data.readInt(); // length of package
      protocolVersion = data.readInt();
    } catch (EOFException e) {
      throw new MoreDataNeededException();
    }
    while (true) {
      String key = read(in, 255);
      if (key.isEmpty()) {
        break;
      }
      String value = read(in, 512);
      args.put(key, value);
    }
    return protocolVersion;
  }

  /**
   * Signals that the input ended before a complete request was parsed; handle lets it propagate to
   * its caller.
   */
  public static class MoreDataNeededException extends Exception {
  }

  /**
   * Returns the pair only when parsing and every check in doAuthenticate succeed, and null
   * otherwise. As a side effect it sets the current host and port and the company id, which handle
   * clears in its finally block.
   */
  protected AuthPair authenticate(InputStream in, SocketAddress peer) throws ClientServerVersionMismatchException, IOException, MoreDataNeededException {

    AuthPair pair = readAuthData(in);
    LOG.debug("Authenticating with authData: \n  {}", pair);
    if (pair == null) {
      return null;
    }
    ServerAuthenticator a = pair.auth;

    // A non-numeric port makes parseInt throw NumberFormatException, which no catch here or in
    // handle intercepts.
    CurrentHostAndPort.set(new HostAndPort(a.getServerName(), Integer.parseInt(a.getServerPort())));
    CurrentInstanceCompanyKeys.setCompanyId(pair.databaseName);

    if (doAuthenticate(a, pair, peer)) {
      return pair;
    }

    return null;
  }

  /**
   * Applies its checks in order and stops at the first failure, logging why. The session must
   * resolve to a user equal to the requested one, and the database must exist and be established
   * or establishing. An established database needs an access record unless the user manages all,
   * and the license group must yield an application license with the access feature.
   */
  private boolean doAuthenticate(Authenticator a, AuthPair pair, SocketAddress peer) {
    LOG.trace("doAuthenticate(a, pair, peer)");
    UserInfo userInfo;
    try {
      userInfo = databaseManager.getAuthentication().authenticate(a);
      if (userInfo == null) {
        throw new WSNotAuthorizedException("Unknown user");
      }
    } catch (WSNotAuthorizedException exc) {
      LOG.info("Authentication failed: session '{}', user '{}' -- {}!", a.getAuthSessionId(), a.getUser(),
              StringUtils.defaultIfEmpty(exc.getMessage(), "Unknown session"));
      return false;
    }

    if (!a.getUser().equals(userInfo.getUsername())) {
      LOG.error("Authentication failed: session '{}', user '{}' -- session belongs to user '{}'!", a.getAuthSessionId(), a.getUser(),
              userInfo.getUsername());
      return false;
    }

    DatabaseInfo dbInfo = databaseManager.getCentralServerDatabase().findDatabaseInfo(pair.databaseName);
    if (dbInfo == null) {
      LOG.error("Authentication failed: session '{}', user '{}', groupId '{}' -- Unknown database '{}'!", a.getAuthSessionId(),
              a.getUser(), userInfo.getLicenseGroup(), pair.databaseName);
      return false;
    }

    if (dbInfo.getStavEnum() != DatabaseInfo.DB_STAV.ESTABLISHED && dbInfo.getStavEnum() != DatabaseInfo.DB_STAV.ESTABLISHING) {
      LOG.error("Authentication failed: session '{}', user '{}', groupId '{}' -- Database '{}' in state {}!", a.getAuthSessionId(),
              a.getUser(),
              userInfo.getLicenseGroup(), pair.databaseName, dbInfo.getStavEnum());
      return false;
    }

    // Access is only looked up for an established database; while the database is establishing, ai
    // stays null.
    AccessInfo ai = null;
    if (dbInfo.isEstablished()) {
      ai = databaseManager.getCentralServerDatabase().findAccessInfo(userInfo, dbInfo);
      if (ai == null && !userInfo.isManageAll()) {
        LOG.error("Authentication failed: session '{}', user '{}', groupId '{}' -- User has no access to database '{}'!",
                a.getAuthSessionId(), a.getUser(), userInfo.getLicenseGroup(), pair.databaseName);
        return false;
      }
    }
    // Without an access record, as for an establishing database or a manage-all user who has none,
    // the connection defaults to ConnectionType.RW.
    pair.connectionType = ai != null ? ai.getConnectionType() : ConnectionType.RW;

    CsLicenseHelper licHelper = CsLicenseHelper.instance(userInfo.getLicenseGroup());
    try {
      pair.licenseId = licHelper.getApplicationLicense().getId();
    } catch (VerificatorException exc) {
      LOG.error("Authentication failed: session '{}', user '{}', groupId '{}' -- Couldn't read application license!",
              a.getAuthSessionId(), a.getUser(), userInfo.getLicenseGroup());
      return false;
    }

    if (!licHelper.hasFeature("pristup-aplikaci")) {
      LOG.error("Authentication failed: session '{}', user '{}', groupId '{}' -- License doesn't have feature '{}'!",
              a.getAuthSessionId(), a.getUser(), userInfo.getLicenseGroup(), "pristup-aplikaci");
      return false;
    }

    LOG.info("Client session '{}' for user '{}' successfully authenticated to database '{}' @ instance '{}' (company session {}, trace {}, peer {}).",
            a.getAuthSessionId(), a.getUser(), pair.databaseName, databaseManager.getCentralServerDatabase().getInstanceId(),
            a.getCompanySessionId(), TracedApplicationName.traceIdOf(a.getAuthSessionId()), peer);
    return true;
  }

  /**
   * Immutable outcome of handle. fail() carries false with a null socket, URL and user, while ok()
   * hands the open backend socket to the caller, which then owns it.
   */
  public static class HandleResult {

    private final boolean success;
    private final Socket jdbcSocket;
    private final String dbConnectionString;
    private final String dbUser;

    public HandleResult(boolean result, Socket jdbcSocket, String dbConnectionString, String dbUser) {
      this.success = result;
      this.jdbcSocket = jdbcSocket;
      this.dbConnectionString = dbConnectionString;
      this.dbUser = dbUser;
    }

    public static HandleResult fail() {
      return new HandleResult(false, null, null, null);
    }

    public static HandleResult ok(Socket jdbcSocket, String dbConnectionString, String dbUser) {
      return new HandleResult(true, jdbcSocket, dbConnectionString, dbUser);
    }

    public boolean isSuccess() {
      return success;
    }

    public Socket getJdbcSocket() {
      return jdbcSocket;
    }

    public String getDbConnectionString() {
      return dbConnectionString;
    }

    public String getDbUser() {
      return dbUser;
    }

  }

  /**
   * Authenticates, then connects to the backend named in the database manager's config. Version
   * mismatches and socket timeouts are logged and turned into a failed result; other IOExceptions
   * and MoreDataNeededException propagate.
   */
  public HandleResult handle(ByteBuffer inputData, SocketAddress peer) throws IOException, MoreDataNeededException {
    LOG.debug("handle(s, isFlexiBee={})", true);

    try (InputStream inputDataStream = new ByteBufferBackedInputStream(inputData)) {

      AuthPair authPair = authenticate(inputDataStream, peer);
      if (authPair == null) {
        LOG.warn("Authentication failed");
        return HandleResult.fail();
      }

      DbConnConfig dbConnConfig = this.databaseManager.getDbConnConfig();
      return createHandlers(dbConnConfig.host(), dbConnConfig.port(), authPair);

    } catch (ClientServerVersionMismatchException e) {
      LOG.error("Authentication error: {}", e.getMessage());
    } catch (SocketTimeoutException e) {
      LOG.warn("Client application connect timeout", e);
    } finally {
      // Runs on every exit, including thrown exceptions, so the keys set in authenticate do not
      // outlive this request.
      CurrentInstanceCompanyKeys.removeCompanyId();
      CurrentHostAndPort.remove();
    }
    
    return HandleResult.fail();
  }

  /**
   * Writes exactly 16 bytes, the MD5 digest length, as 32 lowercase hex ASCII bytes into hex
   * starting at offset; for example 0xA7 becomes 'a' then '7'.
   */
  private static void bytesToHex(byte[] bytes, byte[] hex, int offset) {
    char[] lookup = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    int pos = offset;

    for (int i = 0; i < 16; i++) {
      int c = bytes[i] & 0xFF;
      int j = c >> 4;
      hex[pos++] = (byte) lookup[j];
      j = c & 0xF;
      hex[pos++] = (byte) lookup[j];
    }
  }

  /**
   * Registers the connection, opens a socket to the backend, sends the PostgreSQL startup message
   * and completes its password exchange. It returns the socket with any backend messages after the
   * authentication reply still unread.
   */
  private HandleResult createHandlers(String destHost, int destPort, AuthPair pair) throws IOException {

    LOG.debug("createHandlers(incoming, destHost={}, destPort={}, pair)", destHost, destPort);

    if (pair != null) {
      connectionRegistry.addConnection(pair.connectionType, pair.auth, pair.databaseName, pair.licenseId);
    }

    DbNameMangling dbNameMangling = this.databaseManager.getDbConnConfig().nameMangling();
    String connUrl = String.format("jdbc://%s:%d/%s", destHost, destPort, (pair != null ? dbNameMangling.mangleDbName(pair.databaseName) : "?"))
            + (pair != null ? String.format("(ASId=\"%s\", CSId=\"%s\")",
            (pair.auth.getAuthSessionId() != null ? pair.auth.getAuthSessionId().getShortId() : ""),
            (pair.auth.getCompanySessionId() != null ? pair.auth.getCompanySessionId().getSessionId() : ""))
            : "");
    String dbUser = pair != null ? pair.auth.getUser() : "?";
    poolMonitor.requestStarted("CONNECT " + connUrl, dbUser);

    // From here any IOException closes the socket before being rethrown; the failed returns below
    // close it by closing its output stream, which closes the socket.
    Socket s = new Socket(destHost, destPort);
    try {
    s.setKeepAlive(true);
    DataInputStream destin = new DataInputStream(s.getInputStream());
    DataOutputStream destout = new DataOutputStream(s.getOutputStream());

    if (pair != null) {
      String mangledUser = dbNameMangling.mangleRoleName(pair.auth.getUser());
      // Replaces whatever user and database the client sent with the mangled names, which are the
      // identity the backend sees.
      pair.args.put("user", mangledUser);
      pair.args.put("database", dbNameMangling.mangleDbName(pair.databaseName));

      final UserInfo userInfo = databaseManager.getCentralServerDatabase().findUser(pair.auth.getUser());
      if (userInfo == null) {
        LOG.error("Unknown user '{}'", pair.auth.getUser());
        destout.close();
        return HandleResult.fail();
      }

      final String dbPassword = FlexiContainer.getMainComponent(UserLoginManager.class).setupDbPasswordIfEmpty(userInfo, pair.databaseName);

      // Serialises args as key, NUL, value, NUL for each entry, plus one closing NUL.
      ByteArrayOutputStream args = new ByteArrayOutputStream();
      for (Map.Entry<String, String> e : pair.args.entrySet()) {
        args.write(e.getKey().getBytes(StandardCharsets.UTF_8));
        args.write(0);
        args.write(e.getValue().getBytes(StandardCharsets.UTF_8));
        args.write(0);
      }
      args.write(0);

      // The length counts itself and the protocol word, hence 8; for example "user\0u\0" plus the
      // closing NUL is 8 bytes, giving 16.
      destout.writeInt(8 + args.size());
      destout.writeInt(pair.protocolVersion);
      destout.write(args.toByteArray());
      destout.flush();

      // Expects an authentication request 'R' whose code is 0 (no password needed), 3 (cleartext
      // password) or 5 (MD5 password with a 4-byte salt); anything else fails.
      byte response = destin.readByte();
      destin.readInt(); // package size
      final int type = destin.readInt(); // auth type
      if (response != 'R' || (type != 0x3 && type != 0x0 && type != 0x5)) {
        LOG.error("Unexpected response (authentication method) from backend {}", type);
        destout.close();
        return HandleResult.fail();
      }

      byte[] passwordByte = dbPassword.getBytes(StandardCharsets.UTF_8);

      // Builds the PostgreSQL MD5 answer. hex(md5(password + user)) fills the first 32 bytes, then
      // md5(that hex + salt) is written as hex at offset 3 behind the md5 prefix, giving 35 bytes.
      if (type == 0x5) {
        byte[] salt = new byte[4];
        destin.readFully(salt);

        // "md5" prefix followed by 32 hex digits
        byte[] hex_digest = new byte[35];
        MessageDigest md;
        try {
          md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
          LOG.error("No provider available for MD5!", ex);
          destout.close();
          return HandleResult.fail();
        }

        md.update(passwordByte);
        // Hashed with the mangled role name, the same user the backend was given in the startup
        // message.
        md.update(mangledUser.getBytes(StandardCharsets.UTF_8));
        byte[] temp_digest = md.digest();
        bytesToHex(temp_digest, hex_digest, 0);

        // digest() above reset md, so this hash covers only the first hex string and the salt.
        md.update(hex_digest, 0, 32);
        md.update(salt);
        byte[] pass_digest = md.digest();
        bytesToHex(pass_digest, hex_digest, 3);
        hex_digest[0] = 'm';
        hex_digest[1] = 'd';
        hex_digest[2] = '5';

        passwordByte = hex_digest;
      }

      // Code 0 needs no password. Otherwise a 'p' message follows whose length covers itself, the
      // password and its NUL; for example 35 MD5 bytes give 40.
      if (type != 0x0) {
        destout.writeByte('p');
        destout.writeInt(passwordByte.length + SIZE_OF_INT + 1);
        destout.write(passwordByte);
        destout.writeByte(0);
        destout.flush();

        response = destin.readByte();
        destin.readInt(); // package size
        final int rc = destin.readInt(); // auth type

        // Only an 'R' with code 0 means the backend accepted the password. On any other reply the
        // stored password is handed to alterDbRolePassword for this database before the method
        // fails.
        if (response != 'R' || rc != 0) {
          LOG.error("Invalid password from backend type={} and response={}", rc, (char) response);
          this.databaseManager.getCentralServerDatabase().alterDbRolePassword(userInfo, dbPassword, pair.databaseName);
          destout.close();
          return HandleResult.fail();
        }
      }
    }
    } catch (IOException e) {
      s.close();
      throw e;
    }

    return HandleResult.ok(s, connUrl, dbUser);
  }
}
