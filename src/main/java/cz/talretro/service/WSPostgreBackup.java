/*
 * Runs the pg_dump client to write a custom-format dump (`--format=c`, with large objects via
 * `-b`) of one database into a given file. The constructor mangles the database name, prepares a
 * PgPassFileHelper from the connection config and builds the command: the executable tokens chosen
 * for the current OS, followed by BACKUP_PATTERN. backupDatabase then replaces the placeholders in
 * that array in place, starts the process with the helper applied, waits for it, and always rolls
 * back the pass-file changes. Because the replacement is done in place, a second call finds no
 * placeholders left and reuses the values from the first call.
 */
package cz.talretro.service;

import cz.talretro.net.server.database.DbConnConfig;
import cz.talretro.sql.jdbc.PgDbServer;
import cz.talretro.util.DirectoryDetection;
import cz.talretro.util.WSOSUtil;
import cz.talretro.util.WSServerUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WSPostgreBackup {
    private static final Logger LOG = LoggerFactory.getLogger(WSPostgreBackup.class);

    /**
     * Placeholder tokens embedded in BACKUP_PATTERN; setParameter replaces them by substring, so
     * "--port=:port" becomes "--port=5432" for port 5432.
     */
    private static final String USERNAME = ":userName";
    private static final String FILE = ":file";
    private static final String HOST = ":host";
    private static final String PORT = ":port";
    private static final String DBNAME = ":dbName";

    /**
     * Resolved relative to the install directory on Windows; no other Windows location is tried.
     */
    private static final String PG_DUMP_WIN_PATH = "pgsql/bin/pg_dump.exe";
    // Change this if we change the installation path of the MacApp!
    private static final String PG_DUMP_MAC = "/Library/TalreTro-PostgreSQL/bin/pg_dump";
    /**
     * A bare name, so the operating system looks it up on the PATH when the process starts.
     */
    private static final String PG_DUMP_LIN_NAME = "pg_dump";
    /**
     * When this file exists, the command may also carry a version option or a virtual option; see
     * getPathToPGDump.
     */
    private static final String PG_DUMP_LIN2_NAME = "/usr/share/flexibee/bin/pg_dump";
    /** Arguments of pg_dump; the placeholders are replaced before the backup is started. */
    private static final String[] BACKUP_PATTERN = { "--username=" + USERNAME, "--host=" + HOST,
            "--port=" + PORT, "--file=" + FILE, "-b", "--format=c", DBNAME };

    /**
     * Executable tokens followed by BACKUP_PATTERN; built once in init and filled in place by
     * backupDatabase.
     */
    private String[] backupCommand;
    private PgPassFileHelper pgPassFileHelper;
    private final File backupFile;
    private final String dbName;
    private final DbConnConfig dbConnConfig;
    private final int serverVersionNum;
    private final String clientId;

    public WSPostgreBackup(File backupFile, String dbName, DbConnConfig dbConnConfig, int serverVersionNum, String clientId) throws WSServerRTException {
        this.backupFile = backupFile;
        // The dump runs against the mangled name, not the name passed in.
        this.dbName = dbConnConfig.nameMangling().mangleDbName(dbName);
        this.dbConnConfig = dbConnConfig;
        this.serverVersionNum = serverVersionNum;
        this.clientId = clientId;

        // init runs last because it reads dbConnConfig and clientId, and getPathToPGDump reads
        // serverVersionNum.
        this.init();
    }

    private void init() throws WSServerRTException {
        this.pgPassFileHelper = new PgPassFileHelper(dbConnConfig.host(), String.valueOf(dbConnConfig.port()), dbConnConfig.user(), dbConnConfig.password(), clientId);
        String[] pgDumpPath = getPathToPGDump();
        // A null result covers an unsupported OS, a missing Mac install and a missing Windows
        // executable; all of these end in the business exception below.
        if ((null != pgDumpPath) && (pgDumpPath.length != 0)) {
            // append backup-pattern to path-tokens
            ArrayList<String> list = new ArrayList<>();
            list.addAll(Arrays.asList(pgDumpPath));
            list.addAll(Arrays.asList(BACKUP_PATTERN));
            // On Linux without the bundled binary this gives ["pg_dump", "--username=:userName",
            // ..., ":dbName"].
            this.backupCommand = list.toArray(new String[0]);
        } else {
            // throw business exception
            throw new WSServerRTException("zalohovatDBNenalezenPgDump");
        }
    }

    /** Performs the backup.
     * @return Name of the backup file.
     * @throws WSServerRTException */
    public String backupDatabase() throws WSServerRTException {
        // prepare arguments in the command
        try {
            // The canonical path is substituted; failing to resolve it aborts before anything is
            // started.
            WSServerUtil.setParameter(backupCommand, FILE, backupFile.getCanonicalPath());
        } catch (IOException ioexc) {
            throw new WSServerRTException("nelzeZiskatJmenoSouboru", ioexc);
        }
        WSServerUtil.setParameter(backupCommand, USERNAME, dbConnConfig.user());
        WSServerUtil.setParameter(backupCommand, HOST, dbConnConfig.host());
        WSServerUtil.setParameter(backupCommand, PORT, String.valueOf(dbConnConfig.port()));
        WSServerUtil.setParameter(backupCommand, DBNAME, dbName);

        // start backup command
        boolean interrupted = false;
        try {
            ProcessBuilder pb = new ProcessBuilder(backupCommand);
            // Must happen before start, since the environment and files the helper sets up are
            // read only when the process launches.
            pgPassFileHelper.applyTo(pb);
            // For server version numbers at or above 90000, a bytea_output=escape setting is
            // passed to pg_dump's session through the PGOPTIONS environment variable.
            if (serverVersionNum >= 90000) {
                Map<String, String> env = pb.environment();
                env.put("PGOPTIONS", "-c bytea_output=escape");
            }

            Process mainProc = pb.start();

            // wait until process finish
            boolean running = true;
            // An interrupt does not abandon the dump: the loop waits again until the process
            // really exits, and the interrupt is only re-raised in finally.
            while (running) {
                try {
                    // A nonzero exit code is turned into an exception whose text carries the
                    // command and the process's error output.
                    if (mainProc.waitFor() != 0) {
                        String debugInfo = getDebugInfo(mainProc);
                        throw new WSServerRTException("zalohovatDBChybaPrikazu " + debugInfo);
                    }
                    running = false;
                } catch (InterruptedException exc) {
                    interrupted = true;
                }
            }
            return backupFile.getCanonicalPath();
        } catch (IOException ioexc) {
            // Covers a start failure, such as an executable that cannot be found, and a failure to
            // resolve the canonical path.
            throw new WSServerRTException("zalohovatNenalezenPgDump", ioexc);
        } finally {
            // Runs on success and on every exception, so the pass-file changes never outlive the
            // backup.
            pgPassFileHelper.rollBackPgPassFileChanges();
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Tries to find PG_DUMP client tool according to current environment.
     *  @return backup command template or null for unknown OS. */
    private String[] getPathToPGDump() {
        // Checked in this order: Windows, then Mac, then other Unix systems.
        if (WSOSUtil.isWindows()) {
            //get dir with talreTro (other Windows paths not supported)
            String installLibDir = DirectoryDetection.getInstallDir();
            File pgDumpFile = new File(installLibDir, PG_DUMP_WIN_PATH);
            // When the file is missing, control falls through to the final return null.
            if (pgDumpFile.exists()) {
                return new String[] { pgDumpFile.getPath() };
            }
        } else if (WSOSUtil.isMac()) {
            return findPgDumpOnMac();
        } else if (WSOSUtil.isUnix()) {
            File pgDumpFile = new File(PG_DUMP_LIN2_NAME);
            if (pgDumpFile.exists()) {
                // Precedence on Linux with the bundled binary: first a version option derived from
                // serverVersionNum, then the "virtual" system property, otherwise the bare path.
                String dbServerVersion = PgDbServer.getDatabaseMajorVersion(serverVersionNum);
                if (dbServerVersion != null) {
                    return new String[] { PG_DUMP_LIN2_NAME, "--flexibee-pg-version", dbServerVersion };
                }

                String virtual = System.getProperty("virtual");
                if (virtual != null) {
                    return new String[] { PG_DUMP_LIN2_NAME, "--virtual", virtual };
                }

                return new String[] { PG_DUMP_LIN2_NAME };
            } else {
                // With no bundled binary, the PATH lookup is used.
                return new String[] { PG_DUMP_LIN_NAME };
            }
        } else {
            LOG.error("Nepodporovaný operační systém u zálohování.");
        }
        return null;
    }

    /**
     * Returns the fixed install path only if that path exists; otherwise it returns null.
     */
    private String[] findPgDumpOnMac() {
        File postgresqlDir = new File(PG_DUMP_MAC);
        if (!postgresqlDir.exists()) {
            return null;
        }
        return new String[] { PG_DUMP_MAC };
    }

    /** prepare all needed information to string */
    private String getDebugInfo(Process proc) {
        StringBuilder buff = new StringBuilder();
        buff.append("\nCommand:").append(WSServerUtil.getCommandAsString(backupCommand));
        buff.append("\nErrorStream:").append(WSServerUtil.getErrorConsoleString(proc));
        return buff.toString();
    }
}
