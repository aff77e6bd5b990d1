/*
 * Runs CompanyChanges.generateOutput twice, once through an XMLDataWriter over a byte stream and
 * once through a JSONDataWriter over a StringWriter, and compares the whole text each writer
 * produces. The same change is used in both runs, so any difference in the expected strings comes
 * from the writer and the flag given to ChangeList.
 */
package cz.talretro.net.server.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.changes.Change;
import cz.talretro.api.changes.ChangeList;
import cz.talretro.stapler.export.JSONDataWriter;
import cz.talretro.stapler.export.XMLDataWriter;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;

import org.junit.jupiter.api.Test;

/**
 * The changelog answer from one piece of code: in XML one element per change named after its
 * evidence, in JSON a "changes" array with the evidence as an attribute.
 */
class CompanyChangesOutputTest {

	@Test
	void changesAreElementsInXmlAndAnArrayInJson() throws Exception {
		Change adresar = new Change(11, EvidenceType.ADRESAR, 5, Change.Operation.UPDATE, "2024-03-01T10:00:00+01:00",
				List.of("ext:A", "ext:B"));
		// a change outside the evidences is left out
		Change outside = new Change(12, null, 6, Change.Operation.DELETE, "2024-03-01T10:01:00+01:00", null);
		// With the flag true the expected XML ends in next 13, one past the global version 12; the
		// JSON run passes false and expects "none" instead.
		ChangeList changes = new ChangeList(List.of(adresar, outside), 12, true);

		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		CompanyChanges.generateOutput(new XMLDataWriter(XMLOutputFactory.newDefaultFactory().createXMLStreamWriter(xml, "utf-8"), null, null), changes);
		// Only the change with an evidence appears: its record id 5 comes first, then each
		// external id as another id element.
		assertEquals("<talretro globalVersion=\"12\"><adresar in-version=\"11\" operation=\"update\" timestamp=\"2024-03-01T10:00:00+01:00\">"
				+ "<id>5</id><id>ext:A</id><id>ext:B</id></adresar><next>13</next></talretro>", xml.toString(StandardCharsets.UTF_8));

		StringWriter json = new StringWriter();
		CompanyChanges.generateOutput(new JSONDataWriter(json, null, null), new ChangeList(List.of(adresar), 12, false));
		// Unlike the XML, JSON keeps id as a single value and moves the external ids into their
		// own array; every number is written as a string.
		assertEquals("{\"talretro\":{\"@globalVersion\":\"12\",\"changes\":[{\"@evidence\":\"adresar\",\"@in-version\":\"11\","
				+ "\"@operation\":\"update\",\"@timestamp\":\"2024-03-01T10:00:00+01:00\",\"id\":\"5\",\"external-ids\":[\"ext:A\",\"ext:B\"]}],"
				+ "\"next\":\"none\"}}", json.toString());
	}
}
