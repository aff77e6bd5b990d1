/*
 * Checks the start-up work of the shared server process under the START licence in two ways: by
 * waiting for lines in its output with awaitLine, and by querying the central database's
 * csprefirma table directly over JDBC. One test builds a PrecreateHelper in-process from the
 * server's own configuration and checks that a registered row is found again for a company of the
 * same kind. Another test runs the pre-creation command as a separate process. The tests share
 * csprefirma: each test that writes to it deletes its rows in a finally block, so the count-zero
 * check is not disturbed by them when the tests run one after another.
 */
package cz.talretro.net.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.connector.CreateCompanyInfo;
import cz.talretro.net.server.cloud.InstanceNameProvider;
import cz.talretro.net.server.database.BasicDbConnConfig;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.CompanyDatabase;
import cz.talretro.net.server.database.PgsqlCentralServerDatabase;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.monitor.DummyServerThreadPoolMonitor;
import cz.talretro.net.server.monitor.ServerThreadPoolMonitor;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.PrecreateHelper;
import cz.talretro.util.FlexiContainer;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.StatInfo;
import cz.talretro.vo.TypOrgInfo;

/**
 * What the start does under the START licence: the precreate thread (PrecreateHelper) and the
 * pre-creation command, the databases that companies take over from them, and the steps of
 * BasicInitializer, as the server's output shows them.
 */
class StartupMaintenanceTest {

	@Test
	void precreateThreadRunsAndCreatesNothingWithCountZero() throws Exception {
		ServerProcess server = ServerProcess.get();
		// Waits up to 30 seconds; the bracketed thread name in the returned line shows which
		// thread logged it.
		String finished = server.awaitLine("Precreating company database finished.", 30);
		assertTrue(finished.contains("[DbPrecreateThread]"), finished);
		// the thread made the default licence group before it looked at the licence
		assertTrue(server.awaitLine("No groups exist in the system. Creating default group.", 1).contains("[DbPrecreateThread]"));
		// Reads the table without going through the server, so the count shows what the thread
		// actually committed.
		try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + ServerProcess.PG_PORT + "/centralServer", "postgres", "");
				Statement statement = connection.createStatement();
				ResultSet rows = statement.executeQuery("select count(*) from csprefirma")) {
			rows.next();
			// Zero rows: the thread ran to its end but registered no database.
			assertEquals(0, rows.getInt(1));
		}
	}

	@Test
	void aDatabasePrecreatedForAnOrganisationTypeIsTheOneACompanyOfThatTypeTakesOver() throws Exception {
		ServerProcess server = ServerProcess.get();
		// Parses the configuration file that the running server uses, so the helper built below
		// reaches the same central database; only the precreate count is changed, to 1.
		ServerConfiguration cfg = CommandLineParser.createParser(new String[] { "-c", ServerProcess.writeConfiguration(server.port).getPath() });
		cfg.setPrecreateCount(1);
		// what the pre-creation command registers
		FlexiContainer.addMainComponent(InstanceNameProvider.class, InstanceNameProvider.DEFAULT);
		FlexiContainer.addMainComponent(ServerThreadPoolMonitor.class, DummyServerThreadPoolMonitor.class);
		BasicDbConnConfig dbConnConfig = new BasicDbConnConfig(cfg);
		ServerDbConnManager connections = new ServerDbConnManager(dbConnConfig, cfg);
		CentralServerDatabase csDatabase = new PgsqlCentralServerDatabase(connections);
		PrecreateHelper precreateHelper = new PrecreateHelper(cfg, dbConnConfig, connections, csDatabase, new CompanyDatabase(csDatabase, connections));
		// the name under which the pre-creation registers a database of the type
		Method legislativeCode = PrecreateHelper.class.getDeclaredMethod("getLegislativeCode", StatInfo.class, TypOrgInfo.class, boolean.class);
		legislativeCode.setAccessible(true);

		StatInfo cz = StatInfo.getStatInfo(null, "CZ");
		CsLicenseHelper start = CsLicenseHelper.instanceOldSchema();
		start.setLicense(start.getStartLicense());
		// double entry, and tax records (the type that START offers)
		for (TypOrgInfo type : List.of(cz.getDefaultTypOrg(), cz.getDostupneOrg(start)[0])) {
			for (boolean demo : new boolean[] { false, true }) {
				OpaqueId id = csDatabase.getNextIdCsPrefirma();
				CreateCompanyInfo company = new CreateCompanyInfo();
				company.setStat(cz.getKod());
				company.setTypOrganizace(type.getDbKod());
				company.setPodvojUcto(type.isPodvojUcto());
				company.setFillDemo(demo);
				// The legislative code is computed the same way the pre-creation computes it, so a
				// match in hasCreatedCompany shows that the two sides agree on it.
				csDatabase.createPrefirma(id, company, (String) legislativeCode.invoke(null, cz, type, demo));
				// The row is marked as created before the lookup, which is the state a finished
				// pre-creation leaves it in.
				csDatabase.markPrefirmaAsCreated(id);
				try {
					assertEquals(id, precreateHelper.hasCreatedCompany(company), type + (demo ? " demo" : ""));
				} finally {
					// The row is deleted in finally, so a failed assertion still leaves no row
					// behind for the count-zero test.
					csDatabase.deletePrefirma(id);
				}
			}
		}
	}

	@Test
	void thePrecreationCommandPrecreatesOnACentralDatabaseThatTheServerCreated() throws Exception {
		ServerProcess server = ServerProcess.get();
		// Runs PrecreateHelper as its own process against the server's configuration, with the
		// argument 1.
		Process command = ServerProcess.start(PrecreateHelper.class, "-c", ServerProcess.writeConfiguration(server.port).getPath(), "1");
		// The output is read to its end before waiting for the process, so the child cannot block
		// on a full output pipe.
		String output = new String(command.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + ServerProcess.PG_PORT + "/centralServer", "postgres", "");
				Statement statement = connection.createStatement()) {
			try {
				assertTrue(command.waitFor(60, TimeUnit.SECONDS));
				assertEquals(0, command.exitValue(), output);
				// under START: the demo company of the tax-records type
				try (ResultSet rows = statement.executeQuery("select legislativa, stav from csprefirma")) {
					assertTrue(rows.next(), output);
					// The single row carries the code of the demo variant of the type that START
					// offers, and the next line checks its state.
					assertEquals("#_demo_cz_podnikatele_de", rows.getString(1));
					assertEquals("ESTABLISHED", rows.getString(2));
					assertFalse(rows.next(), output);
				}
			} finally {
				// the precreate thread's test expects no precreated databases
				List<String> databases = new ArrayList<>();
				try (ResultSet rows = statement.executeQuery("select dbnazev from csprefirma")) {
					while (rows.next()) {
						databases.add(rows.getString(1));
					}
				}
				statement.execute("delete from csprefirma");
				for (String database : databases) {
					// WITH (FORCE) closes any open connections so the drop cannot fail on them;
					// each database has a role named after it with the suffix role, and that role
					// is dropped too.
					statement.execute("DROP DATABASE IF EXISTS \"" + database + "\" WITH (FORCE)");
					statement.execute("DROP ROLE IF EXISTS \"" + database + "role\"");
				}
			}
		}
	}

	@Test
	void initializerRunsItsStepsInOrderAndSaysWhyOneIsSkipped() throws Exception {
		ServerProcess server = ServerProcess.get();
		// The step names, in the order in which the initializer is expected to log their start.
		String[] steps = { "Cluster", "Modules", "Persistence kernel", "Changes watcher", "Auto upgrade" };
		String previous = "";
		for (String step : steps) {
			String line = server.awaitLine("[ " + step + " ", 30);
			assertTrue(line.endsWith("] started."), line);
			// lines begin with their time stamp
			assertTrue(line.substring(0, 23).compareTo(previous) >= 0, line);
			previous = line.substring(0, 23);
		}
		// The completion line must come no earlier than the start of the last step.
		assertTrue(server.awaitLine("Server initialization completed", 1).substring(0, 23).compareTo(previous) >= 0);
		// START grants no cluster; hooks are off by default; a snapshot build is never upgraded
		assertTrue(server.awaitLine("Start clustering NOT possible:", 1).endsWith(":, cluster not enabled"));
		server.awaitLine("Changes watcher start aborted, hooks are not enabled.", 1);
		// endsWith checks the reason given after the colon.
		assertTrue(server.awaitLine("Schema auto upgrade NOT possible: ", 1).endsWith(": snapshot or alpha version"));
	}
}
