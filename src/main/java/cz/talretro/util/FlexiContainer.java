package cz.talretro.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.Factory;
import net.sf.cglib.proxy.LazyLoader;

import org.picocontainer.ComponentAdapter;
import org.picocontainer.ComponentLifecycle;
import org.picocontainer.DefaultPicoContainer;
import org.picocontainer.LifecycleStrategy;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.NameBinding;
import org.picocontainer.PicoContainer;
import org.picocontainer.PicoLifecycleException;
import org.picocontainer.behaviors.Caching;
import org.picocontainer.behaviors.Synchronizing;
import org.picocontainer.injectors.ConstructorInjection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component container of the server, built on PicoContainer. Components get their collaborators
 * through the greediest constructor that the container can satisfy, and each container offers
 * itself to its components as FlexiContainer.
 * <p>
 * The main container holds the server-wide components. Components whose class (or a superclass)
 * declares a {@link PostConstruct} or {@link PreDestroy} method are created and their
 * {@link PostConstruct} methods run at {@link #start()}, or right when they are added to an
 * already started container; {@link #dispose()} runs the {@link PreDestroy} methods in reverse
 * order. Other components are created on first request.
 * <p>
 * Child containers hold per-request instances and see every component of their parents.
 * <p>
 * Lookups take no lock that a creating or starting component holds: the registry is safe to read
 * while components are added, and each component is created once, under a lock of its own.
 */
public final class FlexiContainer {

	private static final Logger LOG = LoggerFactory.getLogger(FlexiContainer.class);

	private static final FlexiContainer MAIN = new FlexiContainer(null);

	private final MutablePicoContainer pico;

	private final FlexiContainer parent;

	private FlexiContainer(FlexiContainer parent) {
		this.parent = parent;
		this.pico = new Pico(parent == null ? null : parent.pico);
		this.pico.addComponent(FlexiContainer.class, this);
	}

	public static FlexiContainer getMainContainer() {
		return MAIN;
	}

	/**
	 * Adds a component class (created by the container) or a ready instance, keyed by its class.
	 */
	public static void addMainComponent(Object componentClassOrInstance) {
		MAIN.addComponent(componentClassOrInstance);
	}

	/**
	 * Adds an implementation class or instance under the given key, usually its interface.
	 */
	public static void addMainComponent(Class<?> key, Object implementationClassOrInstance) {
		MAIN.addComponent(key, implementationClassOrInstance);
	}

	/**
	 * @throws IllegalStateException when no such component is registered
	 */
	public static <T> T getMainComponent(Class<T> type) {
		return MAIN.getComponent(type);
	}

	/**
	 * The component, or null when none is registered.
	 */
	public static <T> T getMainComponentIfExists(Class<T> type) {
		return MAIN.getComponentIfExists(type);
	}

	public static boolean existsMainComponent(Class<?> type) {
		return MAIN.pico.getComponentAdapter(type, (NameBinding) null) != null;
	}

	/**
	 * A proxy that looks the component up in the main container on its first use. It lets
	 * components that need each other be built one after the other.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getMainComponentLazy(final Class<T> type) {
		if (type.isInterface()) {
			return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new LazyHandler(type));
		}
		final Enhancer enhancer = new Enhancer();
		enhancer.setSuperclass(type);
		enhancer.setClassLoader(type.getClassLoader());
		enhancer.setCallbackType(LazyLoader.class);
		final Class<?> proxyClass = enhancer.createClass();
		final Factory proxy = (Factory) instantiateWithoutConstructor(proxyClass);
		proxy.setCallback(0, new LazyLoader() {
			@Override
			public Object loadObject() {
				return getMainComponent(type);
			}
		});
		return (T) proxy;
	}

	/**
	 * A new child of the main container that holds the given instances.
	 */
	public static FlexiContainer getChildContainer(Object... instances) {
		return MAIN.createChildWith(instances);
	}

	/**
	 * Starts the components with a lifecycle; see the class comment.
	 */
	public void start() {
		// created first and started after the container's own start, outside its monitor
		for (ComponentAdapter<?> adapter : pico.getComponentAdapters()) {
			if (adapter instanceof ComponentLifecycle && ((ComponentLifecycle<?>) adapter).componentHasLifecycle()) {
				pico.getComponent(adapter.getComponentKey());
			}
		}
		final List<Object> started = new ArrayList<Object>();
		Jsr250Lifecycle.DEFERRED.set(started);
		try {
			pico.start();
		} finally {
			Jsr250Lifecycle.DEFERRED.remove();
		}
		for (Object component : started) {
			Jsr250Lifecycle.invokeAnnotated(component, PostConstruct.class, true);
		}
	}

	/**
	 * Runs the {@link PreDestroy} methods of the created components and of the registered
	 * children.
	 */
	public void dispose() {
		pico.dispose();
	}

	public FlexiContainer addComponent(Object componentClassOrInstance) {
		pico.addComponent(componentClassOrInstance);
		return this;
	}

	public FlexiContainer addComponent(Object key, Object implementationClassOrInstance) {
		pico.addComponent(key, implementationClassOrInstance);
		return this;
	}

	public FlexiContainer addInstances(Object... instances) {
		for (Object instance : instances) {
			pico.addComponent(instance);
		}
		return this;
	}

	/**
	 * @throws IllegalStateException when no such component is registered here or in a parent
	 */
	public <T> T getComponent(Class<T> type) {
		final T component = getComponentIfExists(type);
		if (component == null) {
			throw new IllegalStateException("Component " + type.getName() + " is not registered");
		}
		return component;
	}

	public <T> T getComponentIfExists(Class<T> type) {
		return pico.getComponent(type);
	}

	/**
	 * Creates the component with constructor injection and keeps it in this container, so that
	 * components of child containers can receive it.
	 */
	public <T> T createComponent(Class<T> componentClass) {
		pico.addComponent(componentClass);
		return pico.getComponent(componentClass);
	}

	/**
	 * A child container registered with this one until {@link #removeChild(FlexiContainer)}; it is
	 * disposed together with this container.
	 */
	public FlexiContainer createChild() {
		final FlexiContainer child = new FlexiContainer(this);
		synchronized (pico) {
			pico.addChildContainer(child.pico);
		}
		return child;
	}

	public void removeChild(FlexiContainer child) {
		synchronized (pico) {
			pico.removeChildContainer(child.pico);
		}
	}

	/**
	 * A child container holding the given instances, for one request; it is not registered with
	 * this container.
	 */
	public FlexiContainer createChildWith(Object... instances) {
		return new FlexiContainer(this).addInstances(instances);
	}

	@Override
	public String toString() {
		return parent == null ? "FlexiContainer[main]" : "FlexiContainer[child of " + parent + "]";
	}

	private static Object instantiateWithoutConstructor(Class<?> cls) {
		try {
			@SuppressWarnings("restriction")
			final sun.reflect.ReflectionFactory rf = sun.reflect.ReflectionFactory.getReflectionFactory();
			return rf.newConstructorForSerialization(cls, Object.class.getDeclaredConstructor()).newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create lazy proxy of " + cls.getName(), e);
		}
	}

	/**
	 * A PicoContainer whose registry of components may be read while other threads add to it.
	 */
	private static final class Pico extends DefaultPicoContainer {

		private final Map<Object, ComponentAdapter<?>> adaptersByKey = new ConcurrentHashMap<Object, ComponentAdapter<?>>();

		private final Set<ComponentAdapter<?>> adapters = new CopyOnWriteArraySet<ComponentAdapter<?>>();

		Pico(PicoContainer parent) {
			super(new Synchronizing().wrap(new Caching().wrap(new ConstructorInjection())), new Jsr250Lifecycle(), parent);
		}

		@Override
		protected Map<Object, ComponentAdapter<?>> getComponentKeyToAdapterCache() {
			return adaptersByKey;
		}

		@Override
		protected Set<ComponentAdapter<?>> getModifiableComponentAdapterList() {
			return adapters;
		}
	}

	/**
	 * Resolves the component on the first call of an interface method.
	 */
	private static final class LazyHandler implements InvocationHandler {

		private final Class<?> type;

		private volatile Object target;

		LazyHandler(Class<?> type) {
			this.type = type;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (target == null && method.getDeclaringClass() == Object.class && "toString".equals(method.getName())) {
				return "Lazy[" + type.getName() + "]";
			}
			if (target == null) {
				target = getMainComponent(type);
			}
			try {
				return method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}

	/**
	 * JSR-250 lifecycle that also finds the annotated methods in superclasses (the strategy
	 * shipped with PicoContainer looks at the component's own class only).
	 */
	private static final class Jsr250Lifecycle implements LifecycleStrategy {

		/** Components that {@link FlexiContainer#start()} starts once the container has started. */
		static final ThreadLocal<List<Object>> DEFERRED = new ThreadLocal<List<Object>>();

		@Override
		public void start(Object component) {
			if (DEFERRED.get() != null) {
				DEFERRED.get().add(component);
			} else {
				invokeAnnotated(component, PostConstruct.class, true);
			}
		}

		@Override
		public void stop(Object component) {
		}

		@Override
		public void dispose(Object component) {
			invokeAnnotated(component, PreDestroy.class, false);
		}

		@Override
		public boolean hasLifecycle(Class<?> type) {
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Method method : c.getDeclaredMethods()) {
					if (method.isAnnotationPresent(PostConstruct.class) || method.isAnnotationPresent(PreDestroy.class)) {
						return true;
					}
				}
			}
			return false;
		}

		@Override
		public boolean isLazy(ComponentAdapter<?> adapter) {
			return false;
		}

		/**
		 * Superclass methods run first for PostConstruct and last for PreDestroy; a method
		 * overridden in a subclass runs only as the override.
		 */
		private static void invokeAnnotated(Object component, Class<? extends Annotation> annotation, boolean superFirst) {
			final List<Class<?>> hierarchy = new ArrayList<Class<?>>();
			for (Class<?> c = component.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				hierarchy.add(superFirst ? 0 : hierarchy.size(), c);
			}
			for (Class<?> c : hierarchy) {
				for (Method method : c.getDeclaredMethods()) {
					if (!method.isAnnotationPresent(annotation) || method.getParameterCount() != 0) {
						continue;
					}
					if (!Modifier.isPrivate(method.getModifiers()) && isOverridden(component.getClass(), c, method)) {
						continue;
					}
					try {
						method.setAccessible(true);
						LOG.debug("Invoking @{} {}.{}()", annotation.getSimpleName(), c.getSimpleName(), method.getName());
						method.invoke(component);
					} catch (IllegalAccessException e) {
						throw new PicoLifecycleException(method, component, e);
					} catch (InvocationTargetException e) {
						throw new PicoLifecycleException(method, component, e.getCause());
					}
				}
			}
		}

		/**
		 * Whether a subclass of declaring (up to the component class) declares the same no-arg
		 * method.
		 */
		private static boolean isOverridden(Class<?> componentClass, Class<?> declaring, Method method) {
			for (Class<?> c = componentClass; c != null && c != declaring; c = c.getSuperclass()) {
				try {
					c.getDeclaredMethod(method.getName());
					return true;
				} catch (NoSuchMethodException e) {
					// not in this class
				}
			}
			return false;
		}
	}
}
