/*
 * Extends DeleteResult with a user identifier, which getId returns and which is serialized as the
 * userId element.
 */
package cz.talretro.net.server.services.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "user")
public class UserDeleteResult extends DeleteResult {

	private String userId;

	UserDeleteResult() {
		super();
	}

	public UserDeleteResult(boolean success, String message, String userId) {
		super(success, message);
		this.userId = userId;
	}

	@Override
	public String getId() {
		return getUserId();
	}

	@XmlElement
	public String getUserId() {
		return userId;
	}

}
