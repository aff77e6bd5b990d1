/*
 * Turns calls on a proxy into HTTP posts of a serialised method call, and turns the serialised
 * answer back into a return value or a thrown exception. invoke answers the Object methods
 * locally. Otherwise it runs createCall, post and readResponse, then either unwrap for a remote
 * failure or resolveStubs for the value. The static helpers are package-visible, and
 * RemoteStubMultiple reuses them to post the same call bytes to several servers. A returned
 * RemoteStubWrapper becomes a new RemoteStub on the same base URL, so one facade can hand out
 * stubs of others.
 */
package cz.talretro.net.rmi;

import cz.talretro.net.rmi.internal.MethodCall;
import cz.talretro.net.rmi.internal.RemoteStubWrapper;
import cz.talretro.net.rmi.internal.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.asynchttpclient.AsyncCompletionHandlerBase;

/**
 * Client side of one remote object reached over mini-RMI (a dynamic proxy of its interface).
 * Also holds the request and response handling shared with {@link RemoteStubMultiple}.
 */
final class RemoteStub implements InvocationHandler {

	private final Connector connector;
	/** Base URL of the mini-RMI servlet, ending with a slash. */
	private final String remoteUrl;
	/**
	 * URL the calls of this stub are posted to. For stubs made by resolveStubs, it is remoteUrl
	 * followed by the facade name.
	 */
	private final String objectUrl;
	/**
	 * Bounds each wait in readResponse, and is passed on unchanged to stubs made from answers.
	 */
	private final int timeoutSeconds;

	RemoteStub(Connector connector, String remoteUrl, String objectUrl, int timeoutSeconds) {
		this.connector = connector;
		this.remoteUrl = remoteUrl;
		this.objectUrl = objectUrl;
		this.timeoutSeconds = timeoutSeconds;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Proxy sends only equals, hashCode and toString here from Object, so these never cause a
		// network call.
		if (method.getDeclaringClass() == Object.class) {
			return invokeObjectMethod(this, objectUrl, proxy, method, args);
		}
		Future<org.asynchttpclient.Response> future = post(connector, objectUrl, createCall(method, args));
		Response response = readResponse(objectUrl, future, timeoutSeconds);
		if (response.exception != null) {
			// unwrap chooses between the remote cause and the RemoteException itself.
			throw unwrap(method, response.exception);
		}
		return resolveStubs(connector, remoteUrl, response.returnValue, timeoutSeconds);
	}

	/**
	 * Two proxies are equal only when they share the very same handler instance, and the hash is
	 * that handler's identity hash, so equals and hashCode agree. The default branch serves
	 * toString.
	 */
	static Object invokeObjectMethod(InvocationHandler handler, String url, Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
			case "equals":
				// A null argument or a non-proxy is never equal, which also avoids calling
				// getInvocationHandler on a non-proxy.
				return args[0] != null && Proxy.isProxyClass(args[0].getClass()) && Proxy.getInvocationHandler(args[0]) == handler;
			case "hashCode":
				return System.identityHashCode(handler);
			default:
				return "RemoteStub[" + url + "]";
		}
	}

	/**
	 * Parameter types travel as class names, e.g. int and java.lang.String for m(int, String), so
	 * the server can pick the overload. args goes out as given, and Proxy passes null for a method
	 * without parameters.
	 */
	static byte[] createCall(Method method, Object[] args) throws IOException {
		Class<?>[] types = method.getParameterTypes();
		String[] typeNames = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			typeNames[i] = types[i].getName();
		}
		return serialize(new MethodCall(method.getName(), typeNames, args));
	}

	/**
	 * The stream is closed before toByteArray so its buffered data are flushed into the array.
	 */
	static byte[] serialize(Object request) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(request);
		}
		return bytes.toByteArray();
	}

	static Future<org.asynchttpclient.Response> post(Connector connector, String url, byte[] body) throws RemoteException {
		try {
			return connector.getPostConnectionAsync(url, body, new AsyncCompletionHandlerBase());
		} catch (IOException e) {
			throw new RemoteException("Cannot call " + url, e);
		}
	}

	/**
	 * Waits for the answer and reads the serialised {@link Response} from it.
	 */
	static Response readResponse(String url, Future<org.asynchttpclient.Response> future, int timeoutSeconds) throws RemoteException {
		org.asynchttpclient.Response http;
		try {
			// Blocks for at most timeoutSeconds. With 30, a silent server yields a RemoteException
			// after 30 s.
			http = future.get(timeoutSeconds, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			future.cancel(true);
			throw new RemoteException("No answer from " + url + " within " + timeoutSeconds + " s");
		} catch (ExecutionException e) {
			// The cause, not the ExecutionException wrapper, is the transport failure worth
			// reporting.
			throw new RemoteException("Call of " + url + " failed", e.getCause());
		} catch (InterruptedException e) {
			// The interrupt flag is restored so code further up still sees the interruption.
			Thread.currentThread().interrupt();
			throw new RemoteException("Call of " + url + " interrupted", e);
		}
		// Only 200 is read as a serialised Response. Any other status, including another 2xx, is a
		// failure.
		if (http.getStatusCode() != 200) {
			throw new RemoteException("Call of " + url + " answered HTTP " + http.getStatusCode() + " " + http.getStatusText());
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(http.getResponseBodyAsBytes()))) {
			// A null read from the stream fails the instanceof test below and is reported as an
			// invalid answer.
			Object answer = in.readObject();
			if (!(answer instanceof Response)) {
				throw new RemoteException("Invalid answer from " + url + ": " + (answer == null ? null : answer.getClass()));
			}
			return (Response) answer;
		} catch (IOException | ClassNotFoundException e) {
			throw new RemoteException("Cannot read answer from " + url, e);
		}
	}

	/**
	 * The server wraps what the remote method threw as the cause of a RemoteException. That
	 * cause is thrown again when the method may throw it, otherwise the RemoteException.
	 */
	static Throwable unwrap(Method method, RemoteException exception) {
		Throwable cause = exception.getCause();
		// Unchecked causes can be thrown through the proxy as they are. A checked one passes only
		// if the method declares it, since the proxy would otherwise wrap it in
		// UndeclaredThrowableException.
		if (cause instanceof RuntimeException || cause instanceof Error) {
			return cause;
		}
		if (cause != null) {
			for (Class<?> declared : method.getExceptionTypes()) {
				if (declared.isInstance(cause)) {
					return cause;
				}
			}
		}
		// Reached when there is no cause or the checked cause is undeclared, e.g. an IOException
		// from a method declaring none.
		return exception;
	}

	/**
	 * A remote object in the answer arrives as a {@link RemoteStubWrapper}: it becomes a stub that
	 * calls that facade on the same server.
	 */
	static Object resolveStubs(Connector connector, String remoteUrl, Object value, int timeoutSeconds) throws RemoteException {
		// Null and every other value, including collections that contain wrappers, come back
		// unchanged. Only a wrapper at the top level is replaced.
		if (!(value instanceof RemoteStubWrapper)) {
			return value;
		}
		RemoteStubWrapper wrapper = (RemoteStubWrapper) value;
		Class<?> stubClass;
		try {
			// The name comes from the server, so the interface must be loadable by this class's
			// loader. It is not initialised here.
			stubClass = Class.forName(wrapper.stubClassName, false, RemoteStub.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new RemoteException("Unknown remote interface " + wrapper.stubClassName, e);
		}
		// With remoteUrl "x/" and facade "F", the new stub posts to "x/F". It shares the
		// connector, base URL and timeout.
		return createProxy(stubClass, new RemoteStub(connector, remoteUrl, remoteUrl + wrapper.facadeName, timeoutSeconds));
	}

	static Object createProxy(Class<?> iface, InvocationHandler handler) throws RemoteException {
		// Proxy.newProxyInstance accepts only interfaces. A class name from the server is reported
		// here as a RemoteException rather than an IllegalArgumentException.
		if (!iface.isInterface()) {
			throw new RemoteException(iface.getName() + " is not an interface");
		}
		return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, handler);
	}
}
