/*
 * Stores a certificate as an inline base64 attachment named certificate on a conventional CouchDB
 * document.
 */
package cz.talretro.net.server.cloud;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Base64;

import org.ektorp.Attachment;

public class CouchCertificate extends ConventionDocument {

	static final String ID = "certificate";
	static final String TYPE = "certificate";
	static final String ATTACHMENT_KEY = "certificate";

	@JsonIgnore
	public byte[] getCertificate() {
		// Expects the attachment to be present. The stored base64 text is decoded back into the
		// raw certificate bytes.
		Attachment attachment = getAttachments().get(ATTACHMENT_KEY);
		String certificateBase64 = attachment.getDataBase64();
		return Base64.getDecoder().decode(certificateBase64);
	}

	@JsonIgnore
	public void setCertificate(byte[] certificate) {
		// Passing null removes the attachment instead of storing an empty one.
		if (certificate == null) {
			removeAttachment(ATTACHMENT_KEY);
		} else {
			String certificateBase64 = Base64.getEncoder().encodeToString(certificate);
			Attachment attachment = new Attachment(ATTACHMENT_KEY, certificateBase64, "application/octet-stream");
			addInlineAttachment(attachment);
		}
	}

}
