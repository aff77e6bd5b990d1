/*
 * Extends the user record with two password fields, bound by JAXB from fields under the same user
 * root element as the parent; the getters and setters only pass the values through.
 */
package cz.talretro.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A new user together with the password given for it, twice for confirmation.
 */
@XmlRootElement(name = "user")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserInfoWithPassword extends UserInfo {
	private static final long serialVersionUID = 1L;

	private String password;
	private String password2;

	public UserInfoWithPassword() {
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword2() {
		return password2;
	}

	public void setPassword2(String password2) {
		this.password2 = password2;
	}

	/**
	 * Returns only the login name, so neither password appears in the text.
	 */
	@Override
	public String toString() {
		return getUsername();
	}
}
