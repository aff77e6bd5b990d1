package cz.talretro.net.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * What the start does under the START licence: the precreate thread (PrecreateHelper) and the
 * steps of BasicInitializer, as the server's output shows them.
 */
class StartupMaintenanceTest {

	@Test
	void precreateThreadRunsAndCreatesNothingWithCountZero() throws Exception {
		ServerProcess server = ServerProcess.get();
		String finished = server.awaitLine("Precreating company database finished.", 30);
		assertTrue(finished.contains("[DbPrecreateThread]"), finished);
		// the thread made the default licence group before it looked at the licence
		assertTrue(server.awaitLine("No groups exist in the system. Creating default group.", 1).contains("[DbPrecreateThread]"));
		try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + ServerProcess.PG_PORT + "/centralServer", "postgres", "");
				Statement statement = connection.createStatement();
				ResultSet rows = statement.executeQuery("select count(*) from csprefirma")) {
			rows.next();
			assertEquals(0, rows.getInt(1));
		}
	}

	@Test
	void initializerRunsItsStepsInOrderAndSaysWhyOneIsSkipped() throws Exception {
		ServerProcess server = ServerProcess.get();
		String[] steps = { "Cluster", "Modules", "Persistence kernel", "Changes watcher", "Auto upgrade" };
		String previous = "";
		for (String step : steps) {
			String line = server.awaitLine("[ " + step + " ", 30);
			assertTrue(line.endsWith("] started."), line);
			// lines begin with their time stamp
			assertTrue(line.substring(0, 23).compareTo(previous) >= 0, line);
			previous = line.substring(0, 23);
		}
		assertTrue(server.awaitLine("Server initialization completed", 1).substring(0, 23).compareTo(previous) >= 0);
		// START grants no cluster; hooks are off by default; a snapshot build is never upgraded
		assertTrue(server.awaitLine("Start clustering NOT possible:", 1).endsWith(":, cluster not enabled"));
		server.awaitLine("Changes watcher start aborted, hooks are not enabled.", 1);
		assertTrue(server.awaitLine("Schema auto upgrade NOT possible: ", 1).endsWith(": snapshot or alpha version"));
	}
}
