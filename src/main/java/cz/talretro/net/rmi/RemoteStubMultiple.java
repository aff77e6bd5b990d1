package cz.talretro.net.rmi;

import cz.talretro.net.rmi.internal.Response;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client side of a remote object that lives on several servers: every call goes to all servers
 * that {@link FillUrls} lists at that moment, in parallel, and their answers become one return
 * value. A server that fails or does not answer within the timeout is left out (and logged).
 * <p>
 * The answers are combined by the method's {@link MultipleResponsesFilter}; without one, the
 * collections are joined, and for other types the first answer that is not null is returned.
 */
public class RemoteStubMultiple implements InvocationHandler {
	private static final Logger LOG = LoggerFactory.getLogger(RemoteStubMultiple.class);

	/**
	 * Lists the servers to call: the base URL of each mini-RMI servlet and the URL of the object.
	 */
	public interface FillUrls {
		void filUrls(List<String> remoteUrls, List<String> objectUrls);
	}

	private static final Map<Class<? extends ResponsesFilter>, ResponsesFilter> FILTERS = new ConcurrentHashMap<>();

	private final Connector connector;
	private final FillUrls filler;
	private final int timeoutSeconds;

	RemoteStubMultiple(Connector connector, FillUrls filler, int timeoutSeconds) {
		this.connector = connector;
		this.filler = filler;
		this.timeoutSeconds = timeoutSeconds;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			return RemoteStub.invokeObjectMethod(this, "multiple", proxy, method, args);
		}
		List<String> remoteUrls = new ArrayList<>();
		List<String> objectUrls = new ArrayList<>();
		filler.filUrls(remoteUrls, objectUrls);

		byte[] call = RemoteStub.createCall(method, args);
		List<Future<org.asynchttpclient.Response>> futures = new ArrayList<>(objectUrls.size());
		for (String url : objectUrls) {
			try {
				futures.add(RemoteStub.post(connector, url, call));
			} catch (Exception e) {
				LOG.warn("Call of {} on {} failed: {}", method.getName(), url, e.toString());
				futures.add(null);
			}
		}

		long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
		List<Object> responses = new ArrayList<>(objectUrls.size());
		for (int i = 0; i < objectUrls.size(); i++) {
			Future<org.asynchttpclient.Response> future = futures.get(i);
			if (future == null) {
				continue;
			}
			String url = objectUrls.get(i);
			int remaining = (int) Math.max(1, (deadline - System.currentTimeMillis() + 999) / 1000);
			try {
				Response response = RemoteStub.readResponse(url, future, remaining);
				if (response.exception != null) {
					LOG.info("Remote {} on {} ended with {}", method.getName(), url, response.exception.toString());
					continue;
				}
				String remoteUrl = i < remoteUrls.size() ? remoteUrls.get(i) : url.substring(0, url.lastIndexOf('/') + 1);
				responses.add(RemoteStub.resolveStubs(connector, remoteUrl, response.returnValue, timeoutSeconds));
			} catch (Exception e) {
				LOG.warn("Call of {} on {} failed: {}", method.getName(), url, e.toString());
			}
		}

		if (method.getReturnType() == Void.TYPE) {
			return null;
		}
		MultipleResponsesFilter annotation = method.getAnnotation(MultipleResponsesFilter.class);
		Object result = annotation != null
				? getFilter(annotation.type()).filter(method, responses)
				: defaultFilter(method, responses);
		if (result == null && method.getReturnType().isPrimitive()) {
			return emptyValue(method.getReturnType());
		}
		return result;
	}

	private static ResponsesFilter getFilter(Class<? extends ResponsesFilter> type) {
		return FILTERS.computeIfAbsent(type, t -> {
			try {
				return t.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create responses filter " + t.getName(), e);
			}
		});
	}

	private static Object defaultFilter(Method method, List<Object> responses) {
		Class<?> type = method.getReturnType();
		if (Collection.class.isAssignableFrom(type)) {
			Collection<Object> joined = Set.class.isAssignableFrom(type) ? new LinkedHashSet<>() : new ArrayList<>();
			for (Object response : responses) {
				if (response != null) {
					joined.addAll((Collection<?>) response);
				}
			}
			return joined;
		}
		for (Object response : responses) {
			if (response != null) {
				return response;
			}
		}
		return emptyValue(type);
	}

	/**
	 * What a call returns when no server gave an answer: an empty collection or map, false or
	 * zero for primitives, otherwise null.
	 */
	static Object emptyValue(Class<?> type) {
		if (Set.class.isAssignableFrom(type)) {
			return Collections.emptySet();
		}
		if (Collection.class.isAssignableFrom(type)) {
			return Collections.emptyList();
		}
		if (Map.class.isAssignableFrom(type)) {
			return Collections.emptyMap();
		}
		if (type == Boolean.TYPE) {
			return Boolean.FALSE;
		}
		if (type == Long.TYPE) {
			return 0L;
		}
		if (type == Integer.TYPE) {
			return 0;
		}
		if (type == Double.TYPE) {
			return 0d;
		}
		if (type == Float.TYPE) {
			return 0f;
		}
		if (type == Short.TYPE) {
			return (short) 0;
		}
		if (type == Byte.TYPE) {
			return (byte) 0;
		}
		if (type == Character.TYPE) {
			return (char) 0;
		}
		return null;
	}
}
