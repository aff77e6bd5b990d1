package cz.talretro.net.server.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Server setting document "instance@setting#KEY" holding the value of one server variable.
 */
public class CouchSetting extends ConventionDocument {

	private static final long serialVersionUID = -3092254467712617236L;

	static final String TYPE = "setting";
	static final String ID_PART = TYPE + "#";

	private String value;

	@JsonProperty("value")
	public String getValue() {
		return value;
	}

	@JsonProperty("value")
	public void setValue(String value) {
		this.value = value;
	}
}
