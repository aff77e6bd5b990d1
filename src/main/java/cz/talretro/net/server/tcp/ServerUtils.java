/*
 * Holds process-wide server plumbing in static state: c3p0 connection pools to PostgreSQL keyed by
 * database name, one TLS context whose client and server socket factories come from a key pair
 * kept in the central database, and login checks against the csuzivatel table. initSSL must run
 * before getSSF or getServerSSF, which otherwise throw. It first creates or updates the central
 * database, then loads the stored JKS key store or generates and saves a self-signed one.
 * Connections come from a pool created on the first request for each name and reused after that.
 */
package cz.talretro.net.server.tcp;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import cz.talretro.api.ServerConfiguration;
import cz.talretro.auth.AuthDefault;
import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.server.DatabaseManager;
import cz.talretro.net.server.rmi.TalreTroConnectorImpl;
import cz.talretro.service.WSNotAuthorizedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

import sun.security.x509.CertAndKeyGen;
import sun.security.x509.X500Name;

public class ServerUtils {

    private static final Logger LOG = Logger.getLogger(ServerUtils.class);

    /**
     * initSSL sets both factories together from one SSLContext, and they stay null until it
     * succeeds.
     */
    private static SSLSocketFactory ssf = null;
    private static SSLServerSocketFactory serverssf = null;

    private static boolean driverRegistered = false;

    public static Connection getJDBCConnection(ServerConfiguration serverConfiguration) {
        return getJDBCConnection(serverConfiguration, "centralServer");
    }
    
    /**
     * Guarded by synchronizing on the map itself, and each pool is built from the configuration
     * seen on its first request only.
     */
    private static Map<String, ComboPooledDataSource> dataSources = new HashMap<String, ComboPooledDataSource>();

    public static void closeAll() {
    	synchronized (dataSources) {
    		for (Map.Entry<String, ComboPooledDataSource> ds : dataSources.entrySet()) {
    			ds.getValue().close();
    		}
		}
    }
    
    /**
     * Closes and forgets the pool, so the next request for that name builds a new one from the
     * configuration it is given.
     */
    public static void close(String name) {
    	synchronized (dataSources) {
    		ComboPooledDataSource ds = dataSources.get(name);
    		if (ds != null) {
    			ds.close();
    			dataSources.remove(name);
    		}
		}
    }
    
    public static Connection getJDBCConnection(ServerConfiguration serverConfiguration, String dbName) {

        Connection retVal = null;

        if (! driverRegistered) {
            registerPostgreDriver();
            driverRegistered = true;
        }

        assert dbName != null && ! dbName.isEmpty();

        try {
            StringBuilder buff = new StringBuilder();
            buff.append("jdbc:postgresql://").append(serverConfiguration.getDbHost()).append(":");
            buff.append(serverConfiguration.getDbPort()).append("/").append(dbName);
            ComboPooledDataSource ds = null;
            synchronized (dataSources) {
				ds = dataSources.get(dbName);
				if (ds == null) {
					ComboPooledDataSource newDs = new ComboPooledDataSource();
					newDs.setJdbcUrl(buff.toString());
					newDs.setUser(serverConfiguration.getDbUser());
					newDs.setPassword(serverConfiguration.getDbPassword());
					// Pools start empty, grow to at most five connections and drop connections
					// idle for 30 seconds, down to none.
					newDs.setInitialPoolSize(0);
					newDs.setMaxPoolSize(5);
					newDs.setMinPoolSize(0);
					newDs.setMaxIdleTime(30);
					ds = newDs;
					dataSources.put(dbName, newDs);
				}
			}
            // Closing the returned connection gives it back to the pool rather than ending it.
            retVal = ds.getConnection();
            return retVal;
        } catch (SQLException e) {
            e.printStackTrace();
            LOG.error("Error connecting to the main database", e);
            throw new RuntimeException(e);
        }
    }

    private static void registerPostgreDriver() {
        Driver postgreDriver;

        try {
            Class clazz = Class.forName("org.postgresql.Driver");
            postgreDriver = (Driver) clazz.newInstance();
            DriverManager.registerDriver(postgreDriver);

        } catch (ClassNotFoundException exc) {
            throw new RuntimeException("ClassNotFoundException", exc);
        } catch (IllegalAccessException exc) {
            throw new RuntimeException("IllegalAccessException", exc);
        } catch (InstantiationException exc) {
            throw new RuntimeException("InstantiationException", exc);
        } catch (SQLException exc) {
            throw new RuntimeException("SQLException", exc);
        }
    }

    /**
     * Creates a new RSA key pair with a self-signed SHA256withRSA chain of one certificate and
     * stores it under alias talretro in a fresh in-memory JKS store.
     */
    public static KeyStore generateKeys(DatabaseManager databaseManager) {
		try {
			long validityInDays = 100000;
			String alias = "talretro";
			String name = "CN=TalreTro Server, O=TalreTro s.r.o.";
			char[] keyPass = "".toCharArray();

			CertAndKeyGen keypair = new CertAndKeyGen("RSA", "SHA256WithRSA");

			X500Name x500Name = new X500Name(name);

			keypair.generate(SslHolder.CERTIFICATE_KEY_LENGTH);
			PrivateKey privKey = keypair.getPrivateKey();

			X509Certificate[] chain = new X509Certificate[1];
			// 100000 days times 86400 seconds gives 8,640,000,000 seconds, which fits only because
			// the arithmetic is done in long.
			chain[0] = keypair.getSelfCertificate(x500Name, validityInDays * 24L * 60L * 60L); // convert to seconds

			// Throws if the new certificate is not valid at the current time.
			chain[0].checkValidity();

			KeyStore keyStore = KeyStore.getInstance("JKS");

			// Loading from a null stream creates an empty store that entries can then be added to.
			keyStore.load(null, keyPass);
			keyStore.setKeyEntry(alias, privKey, keyPass, chain);

			return keyStore;

		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
    
    /**
     * The method is synchronized and the null check guards it, so the key store is read or
     * generated only once. A failure leaves ssf null, so a later call tries again.
     */
    public static synchronized void initSSL(DatabaseManager databaseManager) {
        if (ssf == null) {
            try {
                char[] password = "".toCharArray();

                // The database must exist and be current before the stored certificate is read
                // from it.
                new TalreTroConnectorImpl(databaseManager).createAndUpdateCentralDatabase();

                byte[] data = databaseManager.getCertificate();

                KeyStore ks;

                if (data == null) {
                    LOG.info("Generatig new certificate");
                    ks = generateKeys(databaseManager);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    ks.store(out, password);
                    // The generated store is saved so that later starts reuse the same key pair
                    // and certificate.
                    databaseManager.setCertificate(out.toByteArray());
                } else {
                    ks = KeyStore.getInstance("JKS");
                    ks.load(new ByteArrayInputStream(data), password);
                }

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");

                kmf.init(ks, password);

                SSLContext sc = SSLContext.getInstance("TLS");
                // Only key managers are supplied, and passing null for the trust managers and the
                // random source makes the context use the platform defaults.
                sc.init(kmf.getKeyManagers(), null, null);
                ssf = sc.getSocketFactory();
                serverssf = sc.getServerSocketFactory();
            } catch (Exception e) {
                LOG.error("Error creating SSL server socket factory", e);
                throw new RuntimeException(e);
            }
        }
    }

    public static SSLSocketFactory getSSF() {
        if (ssf == null) {
            throw new RuntimeException("Error: SSLSocketFactory not initialized, call initSSSF(ServerConfiguration) first");
        }
        return ssf;
    }

    public static SSLServerSocketFactory getServerSSF() {
        if (serverssf == null) {
            throw new RuntimeException("Error: SSLSocketFactory not initialized, call initSSSF(ServerConfiguration) first");
        }
        return serverssf;
    }

    /**
     * Result of a successful login: the user's row id, name and admin_firem flag.
     */
    public static class AuthInfo {
        private long idUziviatel;
        private boolean isAdmin;
        private String jmeno;

        public AuthInfo(long idUziviatel, String jmeno, boolean isAdmin) {
            this.idUziviatel = idUziviatel;
            this.isAdmin = isAdmin;
            this.jmeno = jmeno;
        }

        public long getIdUziviatel() {
            return idUziviatel;
        }

        public boolean getIsAdmin() {
            return isAdmin;
        }

        public String getJmeno() {
            return jmeno;
        }
    }

    /**
     * Returns null when no row matches the user name. With requireAdminFirem set, that also covers
     * a user who is not a company admin. It throws WSNotAuthorizedException when the row exists
     * but the password check fails.
     */
    public static AuthInfo authenticate(Connection connection, Authenticator authenticator, boolean requireAdminFirem) throws WSNotAuthorizedException {
        try {
            String query = "select idcsuzivatel, jmeno, heslo, admin_firem from csuzivatel where jmeno = ? ";
            if (requireAdminFirem) {
                query += " and admin_firem = true";
            }

            PreparedStatement statement = connection.prepareStatement(query);

            statement.setString(1, authenticator.getUser());
            ResultSet rs = statement.executeQuery();

            if (rs != null && rs.next()) { // user found
                // Only the first matching row is used, and the hash comparison ignores letter
                // case.
                String heslo = rs.getString("heslo");
                // The stored form "type:salt:hash" names its hash; an older bare hash is MD5.
                if (heslo != null && heslo.equalsIgnoreCase(AuthDefault.encryptPasswordForVerification(authenticator.getPassword(), heslo))) {
                    return new AuthInfo(rs.getLong("idcsuzivatel"), rs.getString("jmeno"), rs.getBoolean("admin_firem"));
                } else {
                    throw new WSNotAuthorizedException();
                }
            } else {
                return null;
            }
        } catch (SQLException e) {
            LOG.error("Error authenticating user " + authenticator.getUser(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Rejects a missing authenticator, or a null client id, user or password, with a
     * RuntimeException. Empty strings still pass.
     */
    public static void checkAuthenticatorAndThrowRemote(Authenticator authenticator) {
        if (authenticator == null || authenticator.getClientId() == null || authenticator.getUser() == null || authenticator.getPassword() == null) {
            throw new RuntimeException("Authentication data not provided");
        }
    }
}
