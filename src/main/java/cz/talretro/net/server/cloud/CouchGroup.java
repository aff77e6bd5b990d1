/*
 * Group document holding a name, nazev, and an optional license stored as the inline CouchDB
 * attachment "license". getLicense decodes the attachment's Base64 data back to bytes and returns
 * null when there are no attachments or no license. setLicense encodes the bytes as
 * application/octet-stream, or removes the attachment when given null.
 */
package cz.talretro.net.server.cloud;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Base64;
import java.util.Map;

import org.ektorp.Attachment;

public class CouchGroup extends ConventionDocument {
	private static final long serialVersionUID = -58335070155856656L;

	static final String TYPE = "group";
	static final String ID_PART = TYPE + "#";
	static final String LICENSE_ATTACHMENT_KEY = "license";

	private String nazev;

	@JsonProperty("nazev")
	public String getNazev() {
		return nazev;
	}

	@JsonProperty("nazev")
	public void setNazev(String nazev) {
		this.nazev = nazev;
	}

	/**
	 * JsonIgnore keeps the license out of the document's JSON fields, so it travels only as the
	 * attachment.
	 */
	@JsonIgnore
	public byte[] getLicense() {
		Map<String, Attachment> attachments = getAttachments();
		if (attachments == null) {
			return null;
		}

		Attachment attachment = attachments.get(LICENSE_ATTACHMENT_KEY);
		if (attachment == null) {
			return null;
		}

		String licenseBase64 = attachment.getDataBase64();
		return Base64.getDecoder().decode(licenseBase64);
	}

	@JsonIgnore
	public void setLicense(byte[] license) {
		if (license == null) {
			removeAttachment(LICENSE_ATTACHMENT_KEY);
		} else {
			String licenseBase64 = Base64.getEncoder().encodeToString(license);
			Attachment attachment = new Attachment(LICENSE_ATTACHMENT_KEY, licenseBase64, "application/octet-stream");
			addInlineAttachment(attachment);
		}
	}
}
