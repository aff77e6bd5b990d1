/*
 * Routes every authentication call and user-ability query to an auth implementation chosen by the
 * authentication type of the current instance. getType resolves the type and caches it per
 * instance id in authTypes. A settings-change event for the AUTHN_TYPE variable evicts that
 * instance's entry. getAuthForType then lazily builds one AuthHolder per type through AuthFactory,
 * and all instances using that type share it. Each public method repeats this lookup on every
 * call, so a changed setting takes effect on the first call after the event.
 */
package cz.talretro.net.server.cloud;

import cz.talretro.auth.Auth;
import cz.talretro.net.connector.ServerVariables;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.database.UserAuthenticationFacade;
import cz.talretro.service.AuthAbilities;
import cz.talretro.service.AuthFactory;
import cz.talretro.service.AuthHolder;
import cz.talretro.service.AuthnType;
import cz.talretro.service.WSBlockedException;
import cz.talretro.service.WSNotAuthorizedException;
import cz.talretro.vo.UserInfo;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class MultiplexingAuth implements Auth, AuthAbilities {

	private final InstanceRegistry instanceRegistry;
	/**
	 * Holds one holder per authentication type, shared by every instance configured with that
	 * type; only clearCaches empties it.
	 */
	private final ConcurrentMap<AuthnType, AuthHolder> auths;
	/**
	 * Maps an instance id to its configured type. An entry is dropped when that instance's
	 * AUTHN_TYPE setting changes, so the next call reads the type again.
	 */
	final ConcurrentMap<String, AuthnType> authTypes;

	public MultiplexingAuth(InstanceRegistry instanceRegistry, CouchdbChangesWatcher changesWatcher) {
		this.instanceRegistry = instanceRegistry;
		auths = new ConcurrentHashMap<>();
		authTypes = new ConcurrentHashMap<>();
		changesWatcher.addSettingsChangedListener(new SettingsChangedListener() {
			@Override
			public void onSettingsChanged(String instance, String variableName) {
				if (ServerVariables.AUTHN_TYPE.getKey().equals(variableName)) {
					authTypes.remove(instance);
				}
			}
		});
	}

	private AuthHolder getAuthForType(AuthnType type) {
		AuthHolder auth = auths.get(type);
		if (auth == null) {
			try {
				auth = AuthFactory.createAuth(type.getAuthClass());
				// Two threads may both miss and each build a holder; putIfAbsent keeps the first
				// stored one and the other thread returns that, so each type ends up with a single
				// holder.
				AuthHolder existing = auths.putIfAbsent(type, auth);
				if (existing != null) {
					auth = existing;
				}
			} catch (Exception e) {
				// Any failure while creating the holder reaches the calling auth method as an
				// unchecked exception.
				throw new RuntimeException(e);
			}
		}
		return auth;
	}

	private AuthnType getType() {
		String instance = instanceRegistry.getCurrent();
		AuthnType type = authTypes.get(instance);
		if (type == null) {
			type = DatabaseManagerFactory.instance().getVariables().getAuthnType();
			// The freshly read value is returned even if another thread stored an entry first.
			authTypes.putIfAbsent(instance, type);
		}
		return type;
	}

	private Auth authDelegate() {
		return getAuthForType(getType()).auth;
	}

	private AuthAbilities authAbilitiesDelegate() {
		return getAuthForType(getType()).authAbilities;
	}

	@Override
	public boolean authenticate(UserAuthenticationFacade facade, String password, String otp)
			throws WSNotAuthorizedException {
		return authDelegate().authenticate(facade, password, otp);
	}

	@Override
	public boolean authenticateRefresh(UserAuthenticationFacade facade, long validTill)
			throws WSNotAuthorizedException, WSBlockedException {
		return authDelegate().authenticateRefresh(facade, validTill);
	}

	@Override
	public UserInfo initNewUserInfo(UserInfo userInfo) {
		return authDelegate().initNewUserInfo(userInfo);
	}

	@Override
	public boolean canChangePassword(String username) {
		return authDelegate().canChangePassword(username);
	}

	@Override
	public boolean isTwoPhaseAuthEnabled(UserAuthenticationFacade facade, String username) {
		return authDelegate().isTwoPhaseAuthEnabled(facade, username);
	}

	@Override
	public String encryptPassword(String plain) {
		return authDelegate().encryptPassword(plain);
	}

	@Override
	public boolean createUser() {
		return authAbilitiesDelegate().createUser();
	}

	@Override
	public boolean deleteUser() {
		return authAbilitiesDelegate().deleteUser();
	}

	@Override
	public boolean changePassword() {
		return authAbilitiesDelegate().changePassword();
	}

	public void clearCaches() {
		auths.clear();
	}

}
