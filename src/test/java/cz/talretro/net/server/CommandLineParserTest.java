/*
 * Tests CommandLineParser along two paths: parseCommandLine reads the server.xml named after -c
 * together with a server-auth.xml in the same folder, and the static updateConfiguration applies a
 * Properties object to a ServerConfiguration. The write helper wraps entries in the Java XML
 * properties format with its DTD header. Unreadable files make parseCommandLine return null rather
 * than throw, and usage requests set isNeedsHelp.
 */
package cz.talretro.net.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cz.talretro.api.ForceHttps;
import cz.talretro.api.HostAndPort;
import cz.talretro.api.ServerConfiguration;

class CommandLineParserTest {

	/**
	 * JUnit gives each test a new folder, so a server-auth.xml written by one test is never seen
	 * by another.
	 */
	@TempDir
	Path dir;

	@Test
	void defaultsApplyToKeysTheFileLeavesOutAndTheFileOverridesThem() throws Exception {
		// The values TRUE in capitals and no are read as true and false.
		Path config = write("server.xml", "<entry key=\"host\">db.local</entry><entry key=\"enableHooks\">TRUE</entry><entry key=\"autoUpgrade\">no</entry>");
		ServerConfiguration cfg = new CommandLineParser().parseCommandLine(new String[] { "-c", config.toString() });
		assertEquals("db.local", cfg.getDbHost());
		// The port and user are missing from the file, so they take the defaults 5435 and dba.
		assertEquals(5435, cfg.getDbPort());
		assertEquals("dba", cfg.getDbUser());
		assertTrue(cfg.getStartKernel());
		assertTrue(cfg.getEnableHooks());
		assertFalse(cfg.getAutoUpgrade());
		assertEquals(ForceHttps.NO, cfg.getForceHttps());
		assertNull(cfg.getServerAuthConf());
		assertNull(cfg.getCloudConfig());
	}

	@Test
	void serverAuthBesideTheConfigIsReadAndAMalformedOneStopsTheStart() throws Exception {
		// An empty properties file leaves only defaults; server-auth.xml is found because it sits
		// in the same folder as the -c file.
		Path config = write("server.xml", "");
		write("server-auth.xml", "<entry key=\"username\">root</entry><entry key=\"password\">pw</entry>");
		ServerConfiguration cfg = new CommandLineParser().parseCommandLine(new String[] { "-c", config.toString() });
		assertEquals("root", cfg.getServerAuthConf().getUsername());
		// Both checks use the same path, so the password is the only difference.
		assertTrue(cfg.getServerAuthConf().authenticate("root", "pw", "/status"));
		assertFalse(cfg.getServerAuthConf().authenticate("root", "other", "/status"));

		// Broken XML in either file makes parseCommandLine return null; the same config path is
		// parsed again after each overwrite.
		Files.writeString(dir.resolve("server-auth.xml"), "not xml");
		assertNull(new CommandLineParser().parseCommandLine(new String[] { "-c", config.toString() }));
		Files.writeString(config, "not xml");
		assertNull(new CommandLineParser().parseCommandLine(new String[] { "-c", config.toString() }));
	}

	@Test
	void helpAndUnknownOptionsAskForTheUsage() {
		CommandLineParser help = new CommandLineParser();
		// Only the help flag is checked here, not the returned configuration.
		help.parseCommandLine(new String[] { "--usage" });
		assertTrue(help.isNeedsHelp());
		CommandLineParser unknown = new CommandLineParser();
		unknown.parseCommandLine(new String[] { "--no-such-option" });
		assertTrue(unknown.isNeedsHelp());
	}

	@Test
	void valuesAreParsedAndInvalidOnesAreRefused() {
		ServerConfiguration cfg = new ServerConfiguration();
		Properties prop = new Properties();
		// The empty item between the two commas is skipped, and the brackets around [::1] are
		// removed, giving host ::1 with port 5435.
		prop.setProperty("cluster", "a.local:5434,,[::1]:5435");
		// Spaces around the value and mixed case are accepted for the enum.
		prop.setProperty("forceHttps", " Redirect ");
		prop.setProperty("precreateCount", "3");
		prop.setProperty("flexiLicensesApi.url", " https://licences.example/api ");
		prop.setProperty("authClass", "my.Auth");
		prop.setProperty("authType", "SAML");
		CommandLineParser.updateConfiguration(cfg, prop);
		assertEquals(List.of(new HostAndPort("a.local", 5434), new HostAndPort("::1", 5435)), cfg.getClusterHosts());
		assertEquals(ForceHttps.REDIRECT, cfg.getForceHttps());
		assertEquals(3, cfg.getPrecreateCount());
		// a URL gets its trailing slash
		assertEquals("https://licences.example/api/", cfg.getFlexiLicensesApiUrl());
		// an authentication class wins over the type
		assertEquals("CUSTOM", String.valueOf(cfg.getAuthnType()));

		Properties badUrl = new Properties();
		badUrl.setProperty("cronicle.url", "no-scheme");
		RuntimeException e = assertThrows(RuntimeException.class, () -> CommandLineParser.updateConfiguration(new ServerConfiguration(), badUrl));
		// The error message names the failing key in parentheses.
		assertTrue(e.getMessage().contains("(cronicle.url)"), e.getMessage());
		Properties badHost = new Properties();
		// A cluster entry without a port is refused.
		badHost.setProperty("cluster", "a.local");
		assertThrows(RuntimeException.class, () -> CommandLineParser.updateConfiguration(new ServerConfiguration(), badHost));
	}

	private Path write(String name, String entries) throws Exception {
		return Files.writeString(dir.resolve(name), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>" + entries + "</properties>\n");
	}
}
