/*
 * Builds one created and one failed import result and checks the exact JSON that
 * ImportResultWriter makes from them, as well as the end of its XML. uriIdResult turns the URI of
 * a new record into a path with the suffix of the media type. The request's suffix is added to the
 * references of the other results.
 */
package cz.talretro.stapler.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportResultMessage;
import cz.talretro.api.ImportStats;
import cz.talretro.api.RequestArgs;

import java.net.URI;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.junit.jupiter.api.Test;

/**
 * The answer of an import in XML and JSON: the same tree, results always a list, references
 * with the suffix of the request.
 */
class ImportResultWriterTest {

	@Test
	void resultIsTheSameTreeInXmlAndJson() throws Exception {
		// The host is dropped and .json is appended because the media type is JSON; get(0) takes
		// the single result in the list.
		ImportResult created = ImportResultWriter.uriIdResult(42L, URI.create("http://localhost/c/f/adresar/42"),
				MediaType.APPLICATION_JSON_TYPE).get(0);
		assertEquals("/c/f/adresar/42.json", created.getRef());
		ImportResult failed = new ImportResult();
		failed.setKod("B");
		failed.setRef("/c/f/adresar/7");
		failed.getErrors().add(new ImportResultMessage("nazev", "", "Chybí název"));
		ImportStats stats = new ImportStats();
		stats.setCreated(1);
		stats.setFailed(1);

		// Every counter appears in stats, zeros included, and the global version 9 becomes an
		// attribute of the root.
		String json = ImportResultWriter.createJsonOrXmlResult(false, List.of(created, failed), stats,
				MediaType.APPLICATION_JSON_TYPE, 9L, new RequestArgs(null, ".json"));
		assertEquals("{\"talretro\":{\"@version\":\"1.0\",\"@globalVersion\":\"9\",\"success\":\"false\","
				+ "\"stats\":{\"created\":\"1\",\"updated\":\"0\",\"deleted\":\"0\",\"skipped\":\"0\",\"failed\":\"1\"},"
				+ "\"results\":[{\"id\":\"42\",\"ref\":\"/c/f/adresar/42.json\"},{\"code\":\"B\",\"ref\":\"/c/f/adresar/7.json\","
				+ "\"errors\":[{\"message\":\"Chybí název\",\"for\":\"nazev\",\"value\":\"\"}]}]}}", json);

		// Without stats or a global version, neither appears; endsWith allows for whatever the XML
		// puts before the root element.
		String xml = ImportResultWriter.createJsonOrXmlResult(true, List.of(created), null, MediaType.TEXT_XML_TYPE);
		assertTrue(xml.endsWith("<talretro version=\"1.0\"><success>true</success><results><result><id>42</id>"
				+ "<ref>/c/f/adresar/42.json</ref></result></results></talretro>"), xml);
		// one result in JSON is still a list
		assertTrue(ImportResultWriter.createJsonOrXmlResult(true, List.of(created), null, new MediaType("text", "javascript"))
				.endsWith("\"results\":[{\"id\":\"42\",\"ref\":\"/c/f/adresar/42.json\"}]}}"));
	}
}
