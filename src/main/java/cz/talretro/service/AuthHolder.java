/*
 * Immutable pairing of an Auth instance with the abilities it supports, such as those AuthFactory
 * builds.
 */
package cz.talretro.service;

import cz.talretro.auth.Auth;

public final class AuthHolder {
    public final Auth auth;

    public final AuthAbilities authAbilities;

    public AuthHolder(Auth auth, AuthAbilities authAbilities) {
        this.auth = auth;
        this.authAbilities = authAbilities;
    }
}
