/*
 * Creates, records and removes companies. A company consists of a row in the central csfirma
 * table, its own database and role, user access rows in cspristup, and seeded data inside the
 * company database. Callers get the shared object from instance() and pass in the central
 * Connection. Creation runs createDatabase(CreateCompanyInfo) → createDatabase(DatabaseInfo) →
 * createOrUpdateDatabaseInfo → commit, then fills the company database over a separate connection.
 * If a step fails after the database exists, deleteAllAboutCompany removes the access rows, the
 * csfirma row, the database and the role, and commits once at the end.
 */
package cz.talretro.net.server;

import cz.talretro.net.connector.CreateCompanyInfo;
import cz.talretro.net.server.tcp.ServerUtils;
import cz.talretro.service.WSDatabaseHelper;
import cz.talretro.service.WSServerRTException;
import cz.talretro.util.WSDatabaseImportUtil;
import cz.talretro.util.WSDatabaseUtil;
import cz.talretro.vo.AccessInfo;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.UserInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Util class for work with company.
 */
public class CompanyUtil {
    private static final Logger LOG = Logger.getLogger(CompanyUtil.class);
    /**
     * Created eagerly when the class loads, and returned by instance().
     */
    private static CompanyUtil instance_ = new CompanyUtil();

    public static CompanyUtil instance() {
        return instance_;
    }

    /**
     * 
     * @param connection
     * @param dbNazev
     * @return databaze byla smazaná
     */
    public boolean deleteCompany(Connection connection, String dbNazev) throws SQLException {
        WSDatabaseUtil dbUtil = null;
        dbUtil = new WSDatabaseUtil(connection);
        // Deletion goes ahead if either the database or its csfirma row exists, so a company left
        // with only one of them can still be cleaned up. The method returns false only when
        // neither exists.
        boolean existsDb = dbUtil.existsDB(dbNazev);
        if (existsDb || existsDatabaseInfo(connection, dbNazev))
        {
            deleteAllAboutCompany(connection, dbNazev);
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * The access rows are deleted before the csfirma row because they find the company through a
     * csfirma subquery; in the other order the subquery would match nothing and the rows would
     * stay. The csfirma deletion is passed commit=false so that everything is committed together
     * by the single commit below.
     */
    public void deleteAllAboutCompany(Connection connection, String dbNazev) {
        boolean ok = false;
        try {
            ServerUtils.close(dbNazev);
            WSDatabaseUtil dbUtil = new WSDatabaseUtil(connection);
            deleteAccessInternal(connection, null, dbNazev);
            deleteDatabaseInfo(connection, dbNazev, false);
            if (dbUtil.existsDB(dbNazev)) {
                dbUtil.deleteDatabase(dbNazev);
            }
            dbUtil.dropRole(dbNazev);
            connection.commit();
            ok = true;
        } catch (Exception exc) {
            LOG.error("SQL error", exc);
            throw new WSServerRTException("deleteAllAboutCompany", exc);
        } finally {
            try {
                // Rolls back only when the commit was not reached. A failure during rollback is
                // just logged, and the original exception still propagates.
                if (connection != null && !ok) {
                    connection.rollback();
                }
            } catch (SQLException exc) {
                LOG.error("Error closing connection", exc);
            }
        }
    }

    public void createOrUpdateDatabaseInfo(Connection connection, DatabaseInfo databaseInfo) throws SQLException {
        // An id of -1 marks a company that is not yet stored: it is inserted with an id from
        // seq_csfirma. Any other id, for example 7, updates the row with idcsfirma = 7. Both
        // statements share parameters 1–4, and the update adds the id as parameter 5.
        boolean persistent = databaseInfo.getId() != -1;
        String sql = persistent ? "update csfirma set dbhost = ?, dbnazev = ?, nazev = ?, show = ? where idcsfirma = ?"
                : "insert into csfirma (idcsfirma, dbhost, dbnazev, nazev, show) values (nextval('seq_csfirma'), ?, ?, ?, ?);";
        // Nothing is committed here; createDatabase commits after calling this.
        PreparedStatement pstmt = connection.prepareStatement(sql);
        try {
            pstmt.setString( 1, databaseInfo.getDbHost());
            pstmt.setString( 2, databaseInfo.getDbNazev());
            pstmt.setString( 3, databaseInfo.getNazev());
            pstmt.setBoolean(4, databaseInfo.getShow());
            if (persistent) {
                pstmt.setInt(5, databaseInfo.getId());
            }
            pstmt.execute();
        }
        finally {
            pstmt.close();
        }
    }

    /**
     * With a null userInfo, every cspristup row of the company is deleted; otherwise only that
     * user's row, matched by user id. The company is looked up by dbnazev using the first matching
     * csfirma row. If there is none, the subquery yields null and no row matches.
     */
    public void deleteAccessInternal(Connection connection, UserInfo userInfo, String dbNazev) {
        try {
            StringBuilder buff = new StringBuilder();
            buff.append("delete from cspristup where idcsfirma = (select idcsfirma from csfirma where dbnazev = ? limit 1) ");
            if (userInfo != null) {
                // The trailing space in the base query separates it from this clause.
                buff.append("and idcsuzivatel = ?");
            }
            PreparedStatement pstmt = connection.prepareStatement(buff.toString());
            try {
                pstmt.setString(1, dbNazev);
                if (userInfo != null) {
                    pstmt.setInt(2, userInfo.getId());
                }
                pstmt.execute();
            } finally {
                pstmt.close();
            }
        } catch (SQLException exc) {
            LOG.error("SQL error", exc);
            throw new WSServerRTException("deleteAccessInternal", exc);
        }
    }

    public boolean existsDatabaseInfo(Connection connection, String dbNazev) {
        try {
            // Returns true when at least one csfirma row has this dbnazev.
            PreparedStatement pstmt = connection.prepareStatement("select count(*) as pocet from csfirma where dbnazev = ?");
            pstmt.setString(1, dbNazev);
            ResultSet rs = pstmt.executeQuery();
            try {
                if (rs.next()) {
                    int pocet = rs.getInt("pocet");
                    return(pocet >= 1);
                }
            } finally {
                rs.close();
                pstmt.close();
                }
        } catch (SQLException exc) {
            LOG.error("SQL error", exc);
            throw new WSServerRTException("deleteDatabaseInfoInternal", exc);
        }
        return( false);
    }

    /**
     * The commit flag lets deleteAllAboutCompany pass false, so this deletion joins its single
     * final commit.
     */
    public void deleteDatabaseInfo(Connection connection, String dbNazev, boolean commit) {
        try {
            PreparedStatement pstmt = connection.prepareStatement("delete from csfirma where dbnazev = ?");
            try {
                pstmt.setString(1, dbNazev);
                pstmt.execute();
            } finally {
                pstmt.close();
            }
            if( commit) {
                connection.commit();
            }
        } catch (SQLException exc) {
            LOG.error("SQL error", exc);
            throw new WSServerRTException("deleteDatabaseInfoInternal", exc);
        }
    }

    /**
     * Grants the database roles to the user with the given password, then makes that user the
     * owner. The result is always true.
     */
    public boolean setDatabaseRights(Connection connection, String database, UserInfo userInfo) {
        {
            WSDatabaseUtil dbUtil = new WSDatabaseUtil(connection);
            dbUtil.grantRoles(database, userInfo.getJmeno(), userInfo.getHeslo());
            dbUtil.setOwner(database, userInfo.getJmeno());
            return( true);
        }
    }

	/**
	 * Creates the schema and then imports initial data on the company connection. Both steps
	 * receive the placeholder %firmaRole% together with the role name derived from the database
	 * name. importDirs chooses which initial-data directories are read.
	 */
	public void initializeDatabase(Connection firmaConnection, String database, List<String> importDirs) {
		WSDatabaseHelper databaseHelper = new WSDatabaseHelper(false);
		String firmaRole = WSDatabaseHelper.getFirmaRole(database);
		
		// create new DB schema...
		databaseHelper.createNewDBSchema(firmaConnection, "%firmaRole%", firmaRole);

		// import inicial data...
		databaseHelper.importInitialData(firmaConnection, "%firmaRole%", firmaRole, importDirs);
	}

    public void createOrUpdateUserInternal(Connection connection, UserInfo userInfo) {
        try {
            // As with companies, an id of -1 means insert, with the id taken from seq_csuzivatel;
            // otherwise the row with that id is updated.
            boolean persistent = userInfo.getId() != -1;
            String sql = persistent ? "update csuzivatel set admin_firem = ?, heslo = ?, jmeno = ? where idcsuzivatel = ?"
                    : "insert into csuzivatel (idcsuzivatel, admin_firem, heslo, jmeno) values (nextval('seq_csuzivatel'), ?, ?, ?)";
            PreparedStatement pstmt = connection.prepareStatement(sql);
            try {
                pstmt.setBoolean(1, userInfo.isAdmin_firem());
                pstmt.setString(2, userInfo.getHeslo());
                pstmt.setString(3, userInfo.getJmeno());
                if (persistent) {
                    pstmt.setInt(4, userInfo.getId());
                }
                pstmt.execute();
            } finally {
                pstmt.close();
            }
        } catch (SQLException exc) {
            LOG.error("SQL error", exc);
            throw new WSServerRTException("createOrUpdateUserInternal", exc);
        }
    }

    public boolean createDatabase(Connection connection, CreateCompanyInfo create, String user, String password) {
        DatabaseInfo databaseInfo = new DatabaseInfo();
        databaseInfo.setDbNazev(create.getDbNazev());
        databaseInfo.setNazev(create.getNazev());
        databaseInfo.setDbHost("$$centralServerCon$$");
        databaseInfo.setShow( true);
        // Setting the id to -1 makes createOrUpdateDatabaseInfo insert a new csfirma row.
        databaseInfo.setId(-1);

        boolean created = false;
        try {
            created = createDatabase(connection, databaseInfo, user, password);
            if (!created) {
                return false;
            }
            createOrUpdateDatabaseInfo(connection, databaseInfo);
            
            // This commit makes the database rights and the csfirma row durable before work moves
            // to the separate company connection. Later failures are undone by
            // deleteAllAboutCompany instead of a rollback.
            connection.commit();
            // The initial-data directories are the country first, then the organisation type.
            List<String> importDirs = new ArrayList<String>();
            importDirs.add(create.getStat());
            importDirs.add(create.getTypOrganizace());
            // Opens a separate connection to the newly created company database, using the server
            // configuration.
            Connection firmaConnection = ServerUtils.getJDBCConnection(
            		DatabaseManagerFactory.instance().getServerConfiguration(), create.getDbNazev());
            try {
    			initializeDatabase(
    					firmaConnection,
    					create.getDbNazev(), 
    					importDirs);

    			WSDatabaseHelper databaseHelper = new WSDatabaseHelper(false);
    			// Runs after the initial import, so it works on a fully seeded schema.
    			databaseHelper.updateDatabase(firmaConnection, create.getDbNazev());
    			//vložit uživatele do wUživatel(idUzivatel, ...)
    			String sql = "insert into wuzivatel (iduzivatel, lastupdate, kod, jmeno, prijmeni, pristupk) " +
    						"values (nextval('seq_wuzivatel'), now(), ?, ?, ?, 'typPrav.admin');";
    			
    			// Registers the creating user in the company's wuzivatel table with empty first
    			// and last names and the access value typPrav.admin.
    			PreparedStatement pstmt = firmaConnection.prepareStatement(sql);
    			try {
					pstmt.setString(1, user);
	    			pstmt.setString(2, "");
	    			pstmt.setString(3, "");
	    			pstmt.execute();
    			} finally {
    				pstmt.close();
    			}
    			
    			//naplnění demo daty
    			if( create.isFillDemo()) {
        			// Imports every .sql file found under resources/sql/demo-data/ with the same
        			// role placeholder, then stores the company name in the settings.
        			String firmaRole = WSDatabaseHelper.getFirmaRole(create.getDbNazev());
    	            WSDatabaseImportUtil.searchAndImportSQLFiles("resources/sql/demo-data/", ".sql", true, firmaConnection, "%firmaRole%", firmaRole);
    	            
    				//nastavit název firmy
    				sql = "update nnastav set nazfirmy = ?";
    				// The update has no where clause, so it sets nazfirmy on every nnastav row.
    				pstmt = firmaConnection.prepareStatement( sql);
    				try {
	    				pstmt.setString( 1, create.getNazev());
	    				pstmt.execute();
	    			} finally {
	    				pstmt.close();
	    			}
    			}
	            // One commit covers the schema, initial data, database update, user row and demo
	            // data.
	            firmaConnection.commit();
	            return( true);
            }
            catch( Exception e) {
                // On failure, rolls back the company connection and rethrows. The finally block
                // closes that connection in every case.
                firmaConnection.rollback();
                throw new RuntimeException(e);
            }
            finally {
                firmaConnection.close();
            }
        } catch (Throwable e) {
            // created becomes true only after the database exists. A failure before that point is
            // just rethrown; after it, the whole company is removed. This catch also receives the
            // exception rethrown by the inner block.
            if (created) {
                CompanyUtil.instance().deleteAllAboutCompany(connection, create.getDbNazev());
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes any existing row for this company and user pair, then inserts one. Repeating the
     * call therefore leaves a single row for the pair. The company is looked up by dbnazev and the
     * user by jmeno, each using the first match.
     */
    public void createOrUpdateAccessInfoInternal(Connection connection, AccessInfo accessInfo) {
        try {
            String sql = "delete from cspristup where idcsfirma = (select idcsfirma from csfirma where dbnazev = ? limit 1) and idcsuzivatel = (select idcsuzivatel from csuzivatel where jmeno = ? limit 1)";
            PreparedStatement pstmt = connection.prepareStatement(sql);
            try {
                pstmt.setString(1, accessInfo.getDbNazev());
                pstmt.setString(2, accessInfo.getUzivatel());
                pstmt.execute();
            } finally {
                pstmt.close();
            }
            sql = "insert into cspristup (idcspristup, idcsfirma, idcsuzivatel) values (nextval('seq_cspristup'), (select idcsfirma from csfirma where dbnazev = ? limit 1), (select idcsuzivatel from csuzivatel where jmeno = ? limit 1))";
            pstmt = connection.prepareStatement(sql);
            try {
                pstmt.setString(1, accessInfo.getDbNazev());
                pstmt.setString(2, accessInfo.getUzivatel());
                pstmt.execute();
            } finally {
                pstmt.close();
            }
        } catch (SQLException exc) {
            LOG.error("SQL error", exc);
            throw new WSServerRTException("createOrUpdateAccessInfoInternal", exc);
        }
    }

    public boolean createDatabase(Connection connection, DatabaseInfo databaseInfo, String user, String password) {
        boolean ok = false;
        boolean dbCreated = false;
        WSDatabaseUtil dbUtil = null;
        try {
            try
            {
	            // Vytvoreni DB v pripojene databazi
	            dbUtil = new WSDatabaseUtil(connection);
	            // dbCreated records whether the database was actually made, so that only such a
	            // database is dropped below.
	            dbCreated = dbUtil.createDatabase(databaseInfo.getDbNazev());
	            UserInfo userInfo = new UserInfo();
	            userInfo.setJmeno(user);
	            userInfo.setHeslo(password);
	            setDatabaseRights(connection, databaseInfo.getDbNazev(), userInfo);
	            ok = true;
            }
            finally {
	            // If rights could not be set, drops the database when it was created and rolls
	            // back, before the exception leaves the method.
	            if( !ok) {
	                if( dbCreated && dbUtil != null) {
	                    dbUtil.deleteDatabase( databaseInfo.getDbNazev());
	                }
	                connection.rollback();
	            }
            }
            return( ok);
        } catch (SQLException exc) {
            LOG.error(exc);
            throw new WSServerRTException("createDatabaseWithDatabaseInfo", exc);
        }
    }
}
