/*
 * Jackson-mapped document with one field, default_group_id; its ID constant is "group_globals".
 */
package cz.talretro.net.server.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CouchGroupGlobals extends ConventionDocument {
	static final String ID = "group_globals";

	private String defaultGroupId;

	@JsonProperty("default_group_id")
	public String getDefaultGroupId() {
		return defaultGroupId;
	}

	@JsonProperty("default_group_id")
	public void setDefaultGroupId(String defaultGroupId) {
		this.defaultGroupId = defaultGroupId;
	}
}
