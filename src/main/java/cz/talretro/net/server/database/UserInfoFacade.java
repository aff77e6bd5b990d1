package cz.talretro.net.server.database;

import cz.talretro.vo.UserInfo;

/**
 * Manipulate manually with authentication data.
 */
public interface UserInfoFacade {

  /**
   * Get username.
   */
  String getUsername();

  /**
   * Does given user exists?
   */
  boolean userExists();

  /**
   * Gets existing user or null, if not found.
   */
  UserInfo getUserInfo();

  /**
   * Prepare empty object for UserInfo, with not-null username. Throws exception, if user exists.
   */
  UserInfo prepareUserInfo();

  /**
   * Create user in database. The <code>ui</code> is pre-initialized by {@link #prepareUserInfo()}. Password is already encrypted as it will be verified
   * against.
   */
  void createUser(UserInfo ui, String encryptedPassword);

  /**
   * Update existing {@link #getUserInfo()} in database. Assure that user exists before calling.
   */
  void updateUser(UserInfo ui);

  /**
   * Returns if given password matches the one in database.
   */
  boolean verifyPassword(String password);

  /**
   * Update user's password in database.
   */
  void updatePassword(String encryptedPassword);
}
