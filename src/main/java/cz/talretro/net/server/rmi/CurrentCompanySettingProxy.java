/*
 * cglib interceptor wrapping a TalreTroConnectorImpl so that a method marked with
 * SetCurrentCompany runs with the company id from its DatabaseInfo argument set in
 * CurrentInstanceCompanyKeys, then removed. Unmarked methods and null company arguments pass
 * straight through.
 */
package cz.talretro.net.server.rmi;

import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.vo.DatabaseInfo;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

class CurrentCompanySettingProxy implements MethodInterceptor {
    private final TalreTroConnectorImpl target;

    public CurrentCompanySettingProxy(TalreTroConnectorImpl target) {
        this.target = target;
    }

    @Override
    public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
        SetCurrentCompany setCurrentCompanyAnn = method.getAnnotation(SetCurrentCompany.class);
        if (setCurrentCompanyAnn == null) {
            // proxy.invoke targets the wrapped instance, not the generated proxy obj, so the call
            // does not re-enter this interceptor.
            return proxy.invoke(target, args);
        }
        int pos = setCurrentCompanyAnn.fromArgument();
        // fromArgument is a zero-based index; a value past the parameter count throws
        // ArrayIndexOutOfBoundsException.
        Object company = args[pos];
        if (company == null) {
            return proxy.invoke(target, args);
        }
        if (company instanceof DatabaseInfo) {
            DatabaseInfo databaseInfo = (DatabaseInfo) company;
            try {
                CurrentInstanceCompanyKeys.setCompanyId(databaseInfo.getDbNazev());
                return proxy.invoke(target, args);
            } finally {
                // Runs even when the call throws, so the company id does not outlive this
                // invocation.
                CurrentInstanceCompanyKeys.removeCompanyId();
            }
        } else {
            throw new RuntimeException("Expected DatabaseInfo for arg '" + pos + "' of '" + method + "', but got '" + company + "'");
        }
    }

    public static TalreTroConnectorImpl create(TalreTroConnectorImpl target) {
        // Enhancer generates a subclass of TalreTroConnectorImpl whose overridable methods route
        // through a new interceptor.
        return (TalreTroConnectorImpl) Enhancer.create(TalreTroConnectorImpl.class, new CurrentCompanySettingProxy(target));
    }
}
