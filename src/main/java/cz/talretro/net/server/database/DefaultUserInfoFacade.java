/*
 * Wraps one user's record in the central server database, keyed by a fixed username. The
 * constructor looks the record up once and caches it and its ID. Create, update and password
 * methods check existence against that cache, so a new user must go through createUser before
 * updateUser or updatePassword. verifyPassword reads the stored password afresh on each call.
 */
package cz.talretro.net.server.database;

import cz.talretro.auth.AuthDefault;
import cz.talretro.vo.UserInfo;

import org.apache.commons.lang.StringUtils;

public class DefaultUserInfoFacade implements UserInfoFacade {

  private final String username;
  private final CentralServerDatabase centralServerDatabase;
  private UserInfo userInfo;
  /**
   * Stays -1 until a record is loaded or created; checkId compares incoming objects against it.
   */
  private int id = -1;

  public DefaultUserInfoFacade(String username, CentralServerDatabase centralServerDatabase) {
    if (username == null) {
      throw new NullPointerException("username is null");
    }
    this.username = username;
    this.centralServerDatabase = centralServerDatabase;
    fetchUserInfo(username);
  }

  private void fetchUserInfo(String username) {
    userInfo = centralServerDatabase.findUser(username);
    if (userInfo != null) {
      this.id = userInfo.getId();
    }
  }

  private String fetchInternalPassword(String username) {
    return centralServerDatabase.fetchInternalPassword(username);
  }

  private void checkId(UserInfo ui) {
    // For example, a cached id of 5 and a given ID of 7 throw, so a write cannot be redirected to
    // another row.
    if (id != ui.getId()) {
      throw new IllegalArgumentException(String.format("Given userInfo's ID has changed from %d to %d", id, ui.getId()));
    }
  }

  private void checkUserInfo(UserInfo ui) {
    if (!getUsername().equals(ui.getJmeno())) {
      throw new IllegalArgumentException(String.format("Given userInfo's username has changed from '%s' to '%s'", getUsername(), ui.getJmeno()));
    }
    // Before every write, a missing group is filled with the database default.
    if (ui.getOidCsSkupina() == null) {
      // je nutne nastavit vychozi skupinu
      ui.setOidCsSkupina(centralServerDatabase.getDefaultGroup());
    }
  }

  @Override
  public String getUsername() {
    return username;
  }

  @Override
  public boolean userExists() {
    return getUserInfo() != null;
  }

  @Override
  public UserInfo getUserInfo() {
    return userInfo;
  }

  @Override
  public UserInfo prepareUserInfo() {
    if (userExists()) {
      throw new IllegalStateException(String.format("User '%s' already exists", getUsername()));
    }
    UserInfo ui = new UserInfo();
    ui.setJmeno(getUsername());
    return ui;
  }

  @Override
  public void createUser(UserInfo ui, String encryptedPassword) {
    if (userExists()) {
      throw new IllegalStateException(String.format("User '%s' already exists", getUsername()));
    }
    if (StringUtils.isEmpty(encryptedPassword)) {
      throw new IllegalArgumentException("encryptedPassword is empty");
    }

    checkUserInfo(ui);
    // The ID is reset to -1 before the call and read back from ui afterwards to become the cached
    // id.
    ui.setId(-1); // zagarantuj, ze create nastavi nove ID
    centralServerDatabase.createOrUpdateUserInternal(ui);
    // userInfo must be set before updatePassword, which throws while userExists is false.
    userInfo = ui;
    id = ui.getId();
    updatePassword(encryptedPassword);
  }

  @Override
  public void updateUser(UserInfo ui) {
    if (!userExists()) {
      throw new IllegalStateException(String.format("User '%s' not exists yet, create it first", getUsername()));
    }
    checkId(ui);
    checkUserInfo(ui);
    // Only the database is written; the cached userInfo keeps whatever object was stored earlier.
    centralServerDatabase.createOrUpdateUserInternal(ui);
  }

  @Override
  public boolean verifyPassword(String password) {
    final String internalPassword = fetchInternalPassword(getUsername());
    // A user with no stored password never verifies.
    if (internalPassword == null) {
      return false;
    }
    // When the helper yields a value, the comparison ignores case; a null result falls back to
    // exact equality between the plain and stored strings.
    final String passwordForVerification = AuthDefault.encryptPasswordForVerification(password, internalPassword);
    if (passwordForVerification != null) {
      return internalPassword.equalsIgnoreCase(passwordForVerification);
    }
    return internalPassword.equals(password);
  }

  @Override
  public void updatePassword(String encryptedPassword) {
    if (!userExists()) {
      throw new IllegalStateException(String.format("User '%s' not exists yet, create it first", getUsername()));
    }
    if (StringUtils.isEmpty(encryptedPassword)) {
      throw new IllegalArgumentException("encryptedPassword is empty");
    }
    centralServerDatabase.changeUserPassword(getUserInfo(), encryptedPassword);
  }
}
