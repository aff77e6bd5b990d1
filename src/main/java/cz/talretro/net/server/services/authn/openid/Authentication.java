/*
 * Plain mutable holder for the user data of a positive OpenID assertion: an identity plus optional
 * profile values such as e-mail, names, gender and language. Every field starts null, since no
 * constructor sets any, and is read and written only through its own getter and setter pair;
 * nothing here checks or normalizes the values.
 */
package cz.talretro.net.server.services.authn.openid;

/**
 * User data of a positive OpenID assertion.
 */
public class Authentication {

	/**
	 * Stays null until setIdentity is called; the other six fields may stay null as well.
	 */
	private String identity;
	private String email;
	private String fullname;
	private String firstname;
	private String lastname;
	private String gender;
	private String language;

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
