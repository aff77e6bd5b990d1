/*
 * Instantiates an Auth implementation from its class and pairs it with the abilities it supports.
 * All three abilities start enabled, and each ability listed in the runtime class's Disabled
 * annotation switches its flag off; the result is an AuthHolder wrapping the instance and a
 * BasicAuthAbilities.
 */
package cz.talretro.service;

import cz.talretro.auth.Auth;
import cz.talretro.auth.AuthAbility;
import cz.talretro.auth.AuthDefault;
import cz.talretro.auth.Disabled;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AuthFactory {

    private AuthFactory() {
        // no instance
    }

    private static final Logger LOG = LoggerFactory.getLogger(AuthFactory.class);

    /**
     * The class needs an accessible no-argument constructor; newInstance passes on any exception
     * that constructor throws.
     */
    public static AuthHolder createAuth(Class<? extends Auth> authClass) throws Exception {
        Auth authService = null;
        authService = authClass.newInstance();
        if (authService == null) {
            authService = new AuthDefault();
        }
        boolean createUser = true;
        boolean deleteUser = true;
        boolean changePassword = true;

        // The annotation is read from the runtime class of the created instance.
        Class<? extends Auth> authServiceClass = (Class<? extends Auth>) authService.getClass();

        Disabled disabledAnnotation = authServiceClass.getAnnotation(Disabled.class);
        if (disabledAnnotation != null) {
            AuthAbility[] disabledAbilities = disabledAnnotation.value();
            if (disabledAbilities != null) {
                // Repeating an ability has the same effect as listing it once, and constants other
                // than the three handled are ignored; for example, disabling CREATE_USER and
                // CHANGE_PASSWORD yields abilities (false, true, false).
                for (AuthAbility ability : disabledAbilities) {
                    switch (ability) {
                        case CREATE_USER:
                            createUser = false;
                            break;
                        case DELETE_USER:
                            deleteUser = false;
                            break;
                        case CHANGE_PASSWORD:
                            changePassword = false;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return new AuthHolder(authService, new BasicAuthAbilities(createUser,
                deleteUser, changePassword));

    }
}
