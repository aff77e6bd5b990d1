package cz.talretro.api;

import java.util.Optional;

import javax.ws.rs.core.MediaType;

/**
 * Formats of evidence data: content type and URL suffix.
 */
public enum DataType {
	xml("application/xml", ".xml"),
	json("application/json", ".json"),
	csv("text/csv", ".csv"),
	dbf("application/dbf", ".dbf"),
	xls("application/ms-excel", ".xls"),
	xlsx("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ".xlsx"),
	pdf("application/pdf", ".pdf"),
	isdoc("application/x-isdoc", ".isdoc"),
	isdocx("application/x-isdocx", ".isdocx"),
	peppol("application/x-peppol", ".peppol"),
	edi("application/x-edi-inhouse", ".edi"),
	vcard("text/vcard", ".vcf"),
	icalendar("text/calendar", ".ical"),
	rss("application/rss+xml", ".rss"),
	atom("application/atom+xml", ".atom"),
	/** HTML form post */
	post("application/x-www-form-urlencoded", ""),
	/** Java objects, no serialization */
	object("application/x-java-serialize", ".jobj");

	private final String contentType;
	private final String suffix;

	private DataType(String contentType, String suffix) {
		this.contentType = contentType;
		this.suffix = suffix;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * @return suffix of the URL and of the file name, with the dot
	 */
	public String getSuffix() {
		return suffix;
	}

	/**
	 * @return the format of the media type (type and subtype compared, parameters ignored)
	 */
	public static Optional<DataType> findByMediaType(MediaType mediaType) {
		if (mediaType == null) {
			return Optional.empty();
		}
		for (DataType dataType : values()) {
			MediaType mt = MediaType.valueOf(dataType.contentType);
			if (mt.getType().equalsIgnoreCase(mediaType.getType()) && mt.getSubtype().equalsIgnoreCase(mediaType.getSubtype())) {
				return Optional.of(dataType);
			}
		}
		return Optional.empty();
	}
}
