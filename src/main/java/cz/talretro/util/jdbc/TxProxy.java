package cz.talretro.util.jdbc;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * Subclass proxy that runs every call of a method in one transaction of a TxManager, so all
 * work the method does through that manager shares one connection. Calls made while the
 * transaction is already open (nested calls) simply join it.
 */
public final class TxProxy implements MethodInterceptor {

	private final TxManager txManager;
	private final TxProxyExceptionHandler exceptionHandler;

	private TxProxy(TxManager txManager, TxProxyExceptionHandler exceptionHandler) {
		this.txManager = txManager;
		this.exceptionHandler = exceptionHandler;
	}

	/**
	 * Creates an instance of the type (through its no-argument constructor) whose methods run in
	 * transactions of txManager.
	 */
	public static <T> T create(Class<T> type, TxManager txManager, TxProxyExceptionHandler exceptionHandler) {
		return type.cast(Enhancer.create(type, new TxProxy(txManager, exceptionHandler)));
	}

	@Override
	public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
		if (method.getDeclaringClass() == Object.class || txManager.isInTransaction()) {
			return proxy.invokeSuper(obj, args);
		}
		Throwable[] failure = new Throwable[1];
		Object result = txManager.getInTransaction(jdbc -> {
			try {
				return proxy.invokeSuper(obj, args);
			} catch (Throwable t) {
				// a handler that throws rolls the transaction back
				exceptionHandler.handle(t, method);
				failure[0] = t;
				return null;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		return result;
	}
}
