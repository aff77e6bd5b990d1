/*
 * Base for CouchDB documents whose id follows the convention instance@type#appId, such as
 * "inst@companyPools#c1". The static parsers split such ids. The instance, type, id and version
 * JSON properties are computed on output, and their setters drop whatever value is read, so stored
 * copies of these fields never override what the document id says.
 */
package cz.talretro.net.server.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.ektorp.support.OpenCouchDbDocument;

abstract class ConventionDocument extends OpenCouchDbDocument {
	
	public static final String INSTANCE_DELIMITER = "@";
	public static final String TYPE_DELIMITER = "#";
	
	static String getInstanceFromConventionalId(String id) {
		int instanceDelimiterIdx = id.indexOf(INSTANCE_DELIMITER);
		// For an id without '@', indexOf returns -1 and substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		return id.substring(0, instanceDelimiterIdx);
	}
	
	static String getTypeFromConventionalId(String id) {
		int instanceDelimiterIdx = id.indexOf(INSTANCE_DELIMITER);
		int typeDelimiterIdx = id.indexOf(TYPE_DELIMITER);
		// Without '#' the type runs to the end of the id, so "inst@certificate" gives
		// "certificate". Otherwise it stops at the first '#'.
		if (typeDelimiterIdx == -1) {
			return id.substring(instanceDelimiterIdx + 1);
		}
		return id.substring(instanceDelimiterIdx + 1, typeDelimiterIdx);
	}
	
	static String getAppIdFromConventionalId(String id) {
		int typeDelimiterIdx = id.indexOf(TYPE_DELIMITER);
		if (typeDelimiterIdx == -1) {
			// Ids without '#' have an empty app id.
			return "";
		}
		return id.substring(typeDelimiterIdx + 1);
	}
	
	@JsonProperty("version")
	public int getVersion() {
		return 1;
	}
	
	@JsonProperty("version")
	public void setVersion(String version) {
		// read-only, value is ignored
	}
	
	@JsonProperty("id")
	public String getAppId() {
		String id = getId();
		return getAppIdFromConventionalId(id);
	}
	
	@JsonProperty("id")
	public void setAppId(String appId) {
		// read-only, value is ignored
	}
	
	@JsonProperty("type")
	public String getType() {
		String id = getId();
		return getTypeFromConventionalId(id);
	}
	
	@JsonProperty("type")
	public void setType(String type) {
		// read-only, value is ignored
	}
	
	@JsonProperty("instance")
	public String getInstance() {
		String id = getId();
		return getInstanceFromConventionalId(id);
	}
	
	@JsonProperty("instance")
	public void setInstance(String instance) {
		// read-only, value is ignored
	}

}
