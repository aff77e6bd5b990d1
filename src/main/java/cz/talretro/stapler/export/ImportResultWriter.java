/*
 * Builds the body that reports an import or action result, in XML or JSON chosen by content
 * negotiation. getJsonOrXmlType matches the request against JSON_OR_XML_VARIANTS, and isJson then
 * decides which DataWriter createJsonOrXmlResult uses. That writer is driven through a fixed tree:
 * a root with a version attribute, the success flag, optional stats, and a results array whose
 * items carry id, code, reference and message lists. Output is gathered in memory and returned as
 * a UTF-8 string. The overload taking ImportResultsStats wraps the checked IO and XML errors in
 * WSBusinessException.
 */
package cz.talretro.stapler.export;

import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportResultMessage;
import cz.talretro.api.ImportResultsStats;
import cz.talretro.api.ImportStats;
import cz.talretro.api.RequestArgs;
import cz.talretro.service.WSBusinessException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Variant;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the result of an import or an action as XML or JSON:
 * <pre>
 * &lt;talretro version="1.0"&gt;
 *   &lt;success&gt;true&lt;/success&gt;
 *   &lt;stats&gt;&lt;created/&gt;&lt;updated/&gt;&lt;deleted/&gt;&lt;skipped/&gt;&lt;failed/&gt;&lt;/stats&gt;
 *   &lt;results&gt;&lt;result&gt;&lt;id/&gt;&lt;code/&gt;&lt;ref/&gt;&lt;errors/&gt;&lt;warnings/&gt;&lt;infos/&gt;&lt;/result&gt;&lt;/results&gt;
 * &lt;/talretro&gt;
 * </pre>
 */
public final class ImportResultWriter {

	/**
	 * The response types offered for results; XML first, so it is the default.
	 */
	public static final List<Variant> JSON_OR_XML_VARIANTS = Collections.unmodifiableList(
			Variant.mediaTypes(MediaType.APPLICATION_XML_TYPE, MediaType.TEXT_XML_TYPE, MediaType.APPLICATION_JSON_TYPE)
					.add().build());

	/**
	 * isJson treats this type as JSON too, although it is not one of the offered variants.
	 */
	private static final MediaType TEXT_JAVASCRIPT = new MediaType("text", "javascript");

	private ImportResultWriter() {
	}

	/**
	 * 406 Not Acceptable listing the result types.
	 */
	public static Response onlyJsonOrXmlAcceptable() {
		return Response.notAcceptable(JSON_OR_XML_VARIANTS).build();
	}

	/**
	 * The result type the request accepts; XML when it accepts neither.
	 */
	public static MediaType getJsonOrXmlType(Request request) {
		// selectVariant returns null when none of the three types fits the request, and the
		// fallback then answers XML instead of failing.
		Variant variant = request.selectVariant(JSON_OR_XML_VARIANTS);
		return variant != null ? variant.getMediaType() : MediaType.APPLICATION_XML_TYPE;
	}

	public static boolean isJson(MediaType mediaType) {
		return mediaType != null
				&& (MediaType.APPLICATION_JSON_TYPE.isCompatible(mediaType) || TEXT_JAVASCRIPT.isCompatible(mediaType))
				&& !mediaType.isWildcardType();
	}

	/**
	 * One result for a record created under the URI; the reference gets the extension of the
	 * result type (e.g. /c/firma/priloha/42.json).
	 */
	public static List<ImportResult> uriIdResult(Long id, URI uri, MediaType resultType) {
		ImportResult result = new ImportResult();
		// The id must not be null, or this throws NullPointerException.
		result.setId(id.intValue());
		// The path /c/firma/priloha/42 with application/json gives /c/firma/priloha/42.json, and
		// with text/xml gives /c/firma/priloha/42.xml.
		result.setRef(uri.getPath() + "." + resultType.getSubtype());
		return Collections.singletonList(result);
	}

	public static String createJsonOrXmlResult(boolean success, ImportResultsStats resultsStats, MediaType resultType)
			throws WSBusinessException {
		try {
			// resultsStats must not be null; writing only into memory, any IO or stream error
			// reaches callers as WSBusinessException.
			return createJsonOrXmlResult(success, resultsStats.getResults(), resultsStats.getStats(), resultType);
		} catch (IOException | XMLStreamException e) {
			throw new WSBusinessException(e);
		}
	}

	public static String createJsonOrXmlResult(boolean success, List<ImportResult> results, ImportStats stats,
			MediaType resultType) throws IOException, XMLStreamException {
		// No globalVersion attribute and no reference suffix.
		return createJsonOrXmlResult(success, results, stats, resultType, null, null);
	}

	/**
	 * @param globalVersion written as an attribute of the root when not null
	 * @param requestArgs its URL suffix (e.g. ".json") is added to references that have none
	 */
	public static String createJsonOrXmlResult(boolean success, List<ImportResult> results, ImportStats stats,
			MediaType resultType, Long globalVersion, RequestArgs requestArgs) throws IOException, XMLStreamException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataWriter writer;
		// Kept apart from the DataWriter because the document end and final flush must follow
		// writer.close(), which only flushes.
		XMLStreamWriter xml = null;
		if (isJson(resultType)) {
			// Both branches encode UTF-8, matching the decode at the end.
			writer = new JSONDataWriter(new OutputStreamWriter(bytes, StandardCharsets.UTF_8), null, null);
		} else {
			xml = XMLOutputFactory.newFactory().createXMLStreamWriter(bytes, "utf-8");
			xml.writeStartDocument("utf-8", "1.0");
			writer = new XMLDataWriter(xml, null, null);
		}
		String suffix = requestArgs != null ? requestArgs.getUrlSuffix() : null;

		// Attributes must follow startObject directly, before the first value, because XML accepts
		// them only on the element just started.
		writer.startObject("talretro");
		writer.writeAttribute("version", "1.0");
		if (globalVersion != null) {
			writer.writeAttribute("globalVersion", globalVersion);
		}
		// Written as the text "true" or "false"; in JSON it becomes the string "true", not a
		// boolean.
		writer.value("success", Boolean.toString(success));
		if (stats != null) {
			writer.startObject("stats");
			writer.value("created", stats.getCreated());
			writer.value("updated", stats.getUpdated());
			writer.value("deleted", stats.getDeleted());
			writer.value("skipped", stats.getSkipped());
			writer.value("failed", stats.getFailed());
			writer.endObject();
		}
		// Written even for null or empty results, so <results/> in XML and "results":[] in JSON
		// are always present; each item is a "result" object.
		writer.startArray("results", "result");
		if (results != null) {
			for (ImportResult result : results) {
				writeResult(writer, result, suffix);
			}
		}
		writer.endArray();
		writer.endObject();
		writer.close();
		if (xml != null) {
			xml.writeEndDocument();
			xml.flush();
		}
		// Safe to decode only after the XML end document and flush, or the tail would be missing.
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * With suffix ".json", ref "/c/firma/1" becomes "/c/firma/1.json", while "/c/firma/1.json"
	 * stays unchanged; a null or empty suffix leaves refs as they are.
	 */
	private static void writeResult(DataWriter writer, ImportResult result, String suffix) throws IOException {
		writer.startObject("result");
		valueIfSet(writer, "id", result.getId());
		valueIfSet(writer, "code", result.getKod());
		String ref = result.getRef();
		if (ref != null && suffix != null && !suffix.isEmpty() && !ref.endsWith(suffix)) {
			ref = ref + suffix;
		}
		valueIfSet(writer, "ref", ref);
		writeMessages(writer, "errors", "error", result.getErrorsOrNull());
		writeMessages(writer, "warnings", "warning", result.getWarningsOrNull());
		writeMessages(writer, "infos", "info", result.getInfosOrNull());
		writer.endObject();
	}

	/**
	 * Skipping nulls keeps JSON from writing "id":null where XML would write nothing.
	 */
	private static void valueIfSet(DataWriter writer, String name, Object value) throws IOException {
		if (value != null) {
			writer.value(name, value);
		}
	}

	/**
	 * Null or empty lists write nothing at all, not even an empty wrapper.
	 */
	private static void writeMessages(DataWriter writer, String name, String itemName,
			List<ImportResultMessage> messages) throws IOException {
		if (messages == null || messages.isEmpty()) {
			return;
		}
		writer.startArray(name, itemName);
		for (ImportResultMessage message : messages) {
			writer.startObject(itemName);
			valueIfSet(writer, "message", message.getMessage());
			valueIfSet(writer, "messageCode", message.getMessageCode());
			valueIfSet(writer, "for", message.getFor());
			valueIfSet(writer, "value", message.getValue());
			valueIfSet(writer, "row", message.getRow());
			writer.endObject();
		}
		writer.endArray();
	}
}
