/*
 * Sends XML batches over HTTPS to /admin/batch of the shared server, with the server login as
 * Basic authentication, and checks the status and the XML result as text. A valid batch answers
 * 200 with one result entry per action, each with its own status. A malformed batch answers 400
 * with its cause, and a wrong password or plain HTTP answers 403.
 */
package cz.talretro.net.server.services.rest.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

import cz.talretro.net.server.ServerProcess;
import cz.talretro.net.server.WebSession;

/**
 * The Batch API (/admin/batch), for the instance administrator over TLS (the server's own
 * certificate on its shared port) with the server login of server-auth.xml.
 */
class XmlBatchProcessorTest {

	@Test
	void runsABatchOfUserOperations() throws Exception {
		// The administrator session it returns is not used by this test.
		WebSession.admin();
		String result = batch(ServerProcess.SERVER_AUTH_PASSWORD, "<flexibee-batch id=\"uzivatele\">"
				+ "<user><username>davka</username><email>davka@example.com</email><userType>AUTOMATIC</userType>"
				+ "<password>Silne.Heslo.77</password></user>"
				+ "<userList><user><username>davka2</username><password>Silne.Heslo.77</password></user></userList>"
				+ "<user action=\"create-only\"><username>davka3</username></user>"
				+ "<company><id>nova</id><name>Nová</name><kodStat>CZ</kodStat><adminUser><username>admin</username></adminUser></company>"
				+ "</flexibee-batch>");
		// every action answers for itself; users and companies need a stored licence of their
		// group, which the START licence is not
		String refused = "<status>FAILED</status><message>" + BatchActionException.class.getName() + ": License group '1' not exists.</message>";
		// The result document repeats the batch id in its root element.
		assertTrue(result.startsWith("<?xml version=\"1.0\" ?><flexibee-batch-result id=\"uzivatele\">"), result);
		assertTrue(result.contains("<entry><id>davka</id><entity>USER</entity><action>CREATE_UPDATE</action><result>" + refused), result);
		assertTrue(result.contains("<entry><id>davka2</id><entity>USER</entity><action>CREATE_UPDATE</action><result>" + refused), result);
		// A create-only user is not refused but reported as SKIPPED with its own message.
		assertTrue(result.contains("<entry><id>davka3</id><entity>USER</entity><action>CREATE_ONLY</action>"
				+ "<result><status>SKIPPED</status><message>Not implemented yet.</message>"), result);
		assertTrue(result.contains("<entry><id>nova</id><entity>COMPANY</entity><action>CREATE_UPDATE</action><result>" + refused), result);
		// The refused user was not created, so reading it back gives 404.
		assertEquals(404, WebSession.admin().get("/u/davka.json").statusCode());
		// a company without its owner or country is refused before the licence is asked
		assertTrue(batch(ServerProcess.SERVER_AUTH_PASSWORD, "<flexibee-batch id=\"f\"><company><id>nova</id><kodStat>CZ</kodStat></company></flexibee-batch>")
				.contains("Company owner not defined"));
	}

	@Test
	void refusesWrongBatchesAndCallers() throws Exception {
		WebSession.admin();
		assertEquals("400 Admin Batch in wrong format: Unexpected batch element 'x' (instead of 'flexibee-batch')\n",
				call(ServerProcess.SERVER_AUTH_PASSWORD, "<x id=\"1\"/>"));
		assertEquals("400 Admin Batch in wrong format: Batch hasn't id specified\n",
				call(ServerProcess.SERVER_AUTH_PASSWORD, "<flexibee-batch><user><username>a</username></user></flexibee-batch>"));
		// Elements are counted from 1 in batch order, so the unknown nic after one user is #2.
		assertEquals("400 Admin Batch in wrong format: Unknown entity type at element #2 ('nic')\n",
				call(ServerProcess.SERVER_AUTH_PASSWORD, "<flexibee-batch id=\"1\"><user><username>a</username></user><nic/></flexibee-batch>"));
		assertEquals("400 Admin Batch in wrong format: Entity 'company' was not expected in list 'userList'\n",
				call(ServerProcess.SERVER_AUTH_PASSWORD, "<flexibee-batch id=\"1\"><userList><company><id>a</id></company></userList></flexibee-batch>"));
		assertEquals("400 Admin Batch in wrong format: Unknown action type at element #1 ('user'): smazat\n",
				call(ServerProcess.SERVER_AUTH_PASSWORD, "<flexibee-batch id=\"1\"><user action=\"smazat\"><username>a</username></user></flexibee-batch>"));

		// A wrong password for the server login answers 403.
		assertTrue(call("spatne", "<flexibee-batch id=\"1\"/>").startsWith("403 Invalid server authentication"));
		// not over plain HTTP, not even for a logged-in administrator
		assertEquals(403, WebSession.admin().send("PUT", "/admin/batch", "application/xml", "<flexibee-batch id=\"1\"/>").statusCode());
	}

	private static String batch(String password, String xml) throws Exception {
		String answer = call(password, xml);
		// Only a 200 answer is accepted; the first four characters, the three-digit status and a
		// space, are cut off to leave the body.
		assertTrue(answer.startsWith("200 "), answer);
		return answer.substring(4);
	}

	/** The status and the body of a PUT of the batch over TLS. */
	private static String call(String password, String xml) throws Exception {
		SSLContext tls = ServerProcess.trustingTls();
		// The connection goes to the IP address, so the trusting TLS context and a hostname
		// verifier that accepts every host let the server's own certificate through.
		HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + ServerProcess.get().port + "/admin/batch").openConnection();
		connection.setSSLSocketFactory(tls.getSocketFactory());
		connection.setHostnameVerifier((host, session) -> true);
		connection.setRequestMethod("PUT");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/xml");
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
				.encodeToString((ServerProcess.SERVER_AUTH_USER + ":" + password).getBytes(StandardCharsets.UTF_8)));
		// Closing the output stream ends the request body before the response code is asked for.
		try (OutputStream out = connection.getOutputStream()) {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		int status = connection.getResponseCode();
		// getInputStream throws for statuses of 400 and above, so those read the error stream,
		// which may be null and then gives an empty body; a result looks like 403 Invalid server
		// authentication followed by the rest of the message.
		try (InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream()) {
			return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
