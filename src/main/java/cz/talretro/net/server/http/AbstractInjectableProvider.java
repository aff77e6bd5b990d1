package cz.talretro.net.server.http;

import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.server.impl.inject.AbstractHttpContextInjectable;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

import java.lang.reflect.Type;

import javax.ws.rs.core.Context;

/**
 * Makes a value built from the current request injectable with {@code @Context}; subclasses say
 * how in {@code getValue(HttpContext)}.
 */
public abstract class AbstractInjectableProvider<E> extends AbstractHttpContextInjectable<E>
		implements InjectableProvider<Context, Type> {

	private final Type type;

	public AbstractInjectableProvider(Type type) {
		this.type = type;
	}

	@Override
	public Injectable<E> getInjectable(ComponentContext ic, Context a, Type c) {
		return type.equals(c) ? this : null;
	}

	/**
	 * A new value for every request.
	 */
	@Override
	public ComponentScope getScope() {
		return ComponentScope.PerRequest;
	}
}
