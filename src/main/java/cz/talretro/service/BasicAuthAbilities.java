/*
 * Immutable AuthAbilities implementation that answers each ability query with the flag fixed at
 * construction.
 */
package cz.talretro.service;

public final class BasicAuthAbilities implements AuthAbilities {
    private final boolean createUser;

    private final boolean deleteUser;

    private final boolean changePassword;

    /**
     * Arguments come in the order create, delete, change password, matching the call in
     * AuthFactory.
     */
    public BasicAuthAbilities(boolean createUser, boolean deleteUser, boolean changePassword) {
        this.createUser = createUser;
        this.deleteUser = deleteUser;
        this.changePassword = changePassword;
    }

    @Override
    public boolean createUser() {
        return this.createUser;
    }

    @Override
    public boolean deleteUser() {
        return this.deleteUser;
    }

    @Override
    public boolean changePassword() {
        return this.changePassword;
    }

}
