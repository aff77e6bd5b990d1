/*
 * Unchecked exception carrying the name of a user that was not found; the no-argument constructor
 * leaves the name null.
 */
package cz.talretro.net.server.http.error;

public class UserNotFoundException extends RuntimeException {
	private static final long serialVersionUID = -5631007909065518326L;

	private final String userName;

	public UserNotFoundException() {
		this((String) null);
	}

	public UserNotFoundException(final String userName) {
		this.userName = userName;
	}

	public String getUsername() {
		return this.userName;
	}
}
