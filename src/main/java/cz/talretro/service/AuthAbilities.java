package cz.talretro.service;

/**
 * What the authentication in use lets the server do with users (see cz.talretro.auth.Disabled).
 */
public interface AuthAbilities {

	boolean createUser();

	boolean deleteUser();

	boolean changePassword();
}
