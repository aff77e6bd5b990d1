package cz.talretro.util.jdbc;

import java.lang.reflect.Method;

/**
 * Decides about an exception thrown by a method of a TxProxy. Returning normally means the
 * exception does not concern the transaction: the work done so far is committed and the original
 * exception is rethrown to the caller. Throwing rolls the transaction back, and the thrown
 * exception replaces the original one.
 */
@FunctionalInterface
public interface TxProxyExceptionHandler {

	void handle(Throwable original, Method method);
}
