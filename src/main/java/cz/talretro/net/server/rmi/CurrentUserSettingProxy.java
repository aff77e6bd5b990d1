/*
 * cglib interceptor that sets the user of the first Authenticator argument as HttpCurrentRequest's
 * current user, then delegates the call to the wrapped TalreTroConnectorImpl.
 */
package cz.talretro.net.server.rmi;

import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.server.HttpCurrentRequest;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

class CurrentUserSettingProxy implements MethodInterceptor {
    private final TalreTroConnectorImpl target;

    public CurrentUserSettingProxy(TalreTroConnectorImpl target) {
        this.target = target;
    }

    @Override
    public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
        for (Object arg : args) {
            // Only the first Authenticator counts; with none, no user is set and the call proceeds
            // unchanged.
            if (arg instanceof Authenticator) {
                Authenticator auth = (Authenticator) arg;
                HttpCurrentRequest.setCurrentUser(auth.getUser());
                break;
            }
        }
        // Invoking on target rather than obj keeps the call from looping back into this
        // interceptor.
        return proxy.invoke(target, args);
    }

    public static TalreTroConnectorImpl create(TalreTroConnectorImpl target) {
        return (TalreTroConnectorImpl) Enhancer.create(TalreTroConnectorImpl.class, new CurrentUserSettingProxy(target));
    }
}
