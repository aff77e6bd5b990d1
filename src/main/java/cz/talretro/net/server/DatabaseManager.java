package cz.talretro.net.server;

import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.connector.AuthInformation;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.CompanyDatabase;
import cz.talretro.net.server.database.DbConnConfig;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.GroupInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.UserInfo;

import java.util.List;

/**
 * DatabaseManager is central class of server, it manages all database connection and additional data which are common for server.
 */
public interface DatabaseManager {

    /**
     * port number of server instance
     */
    int getPort();

    /**
     * hold server variables
     */
    VariableProvider getVariables();

    /**
     * listen to hosts or 127.0.0.1 only
     */
    boolean getListenPublic();

    /**
     * whether JDBC is supported
     */
    boolean getSupportJDBC();

    /**
     * enable web javascripts accessing server from different domain
     */
    boolean getAllowCrossDomain();

    /**
     * return private or public key
     */
    byte[] getCertificate(boolean privateKey);

    /**
     * set certificates to server
     */
    void setCertificate(boolean privateKey, byte[] data);

    /**
     * configuration
     */
    ServerConfiguration getServerConfiguration();

    /**
     * database connection configuration
     */
    DbConnConfig getDbConnConfig();

    /**
     * connection to central server database
     */
    CentralServerDatabase getCentralServerDatabase();

    /**
     * central connection manager (to minimize number of connections to server)
     */
    ServerDbConnManager getServerConnManager();

    /**
     * autentication class
     */
    Authentication getAuthentication();

    /**
     * find authentication for given user
     *
     * @param userName if null, then default is returned (used in CS mode)
     */
    AuthInformation getAuthInformation(final String userName);

    /**
     * return global auth information (used in CS mode)
     */
    AuthInformation getGlobalAuthInformation();

    /**
     * return manager of company tables (EvC)
     */
    CompanyDatabase getCompanyDatabase();

    /**
     * find server defined by given name
     */
    DatabaseInfo getDatabaseInfo(final TalreTroPrincipal external, final String name, final boolean setupDesign);

    /**
     * find server defined by given name
     *
     * @param considerClosed if true then server which has set C_ZACATEK = C_KONEC a is closed returns null (in other case server is returned)
     */
    DatabaseInfo getDatabaseInfo(final TalreTroPrincipal external, final String name, final boolean setupDesign, boolean considerClosed);

    /**
     * return list of all users on central server
     */
    List<UserInfo> listUsers(final TalreTroPrincipal external);

    /**
     * return list of all deleted users on central server
     */
    List<UserInfo> listDeletedUsers(final TalreTroPrincipal external);

    /**
     * return list of all system users on central server
     */
    List<UserInfo> listSystemUsers(final TalreTroPrincipal external);

    /**
     * find user by login
     */
    UserInfo findUser(final TalreTroPrincipal external, final String param);

    /**
     * return list of groups from central server
     */
    List<GroupInfo> listGroups(final TalreTroPrincipal external);

    /**
     * return group defined by id of null if group doesn't exists
     */
    GroupInfo findGroup(final OpaqueId groupId, final TalreTroPrincipal external);

    /**
     * return group defined by id of null if group doesn't exists
     */
    GroupInfo findGroup(final OpaqueId groupId, final UserInfo externalUser);

    /**
     * return list of headers of all servers from central server, if user is defined, then only servers for which is user authorized are returned
     */
    List<DatabaseInfo> listServers(final TalreTroPrincipal external);

    /**
     * return all servers registered in DB
     */
    List<DatabaseInfo> listServersAll(final TalreTroPrincipal external);

    /**
     * return list of headers of all servers from central server, if user is defined, then only servers for which is user authorized are returned
     * exclude disabled and uncommitted servers
     */
    List<DatabaseInfo> listServersWithAutoStart(final TalreTroPrincipal external);

    /**
     * return ID of default group called "Other"
     */
    OpaqueId getDefaultIdCsSkupina();
}
