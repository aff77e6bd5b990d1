/*
 * Serves a name-to-object registry of Remote objects over HTTP POST, acting as the server side of
 * a small RMI protocol. Each request names an entry by the first segment of its path and carries
 * one Java-serialized object, which a deserialization filter screens. Each request gets back one
 * serialized Response holding either a value or a RemoteException. A String or null body looks the
 * entry up and returns it. A MethodCall body resolves a public method by name and parameter class
 * names and invokes it reflectively on the bound object. The binding methods fill the shared
 * synchronized map that doPost reads, and requests are refused until init has run.
 */
package cz.talretro.net.rmi.registry;

import cz.talretro.WSApplicationException;
import cz.talretro.net.connector.ServerAuthenticator;
import cz.talretro.net.rmi.internal.MethodCall;
import cz.talretro.net.rmi.internal.Response;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.net.server.http.error.ServerStartingException;
import cz.talretro.util.WSServerUtil;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServletRegistry extends HttpServlet implements Registry
{
  private static final Logger LOG = LoggerFactory.getLogger(ServletRegistry.class);

  /**
   * Holds the client host and the server name and port of the request being served, and is
   * published to the invoked method's thread through HOST_ADDRESS.
   */
  public static class RequestInfo
  {
    private String remoteAddress;

    private String serverName;

    private int serverPort;

    public RequestInfo(String remoteAddress, String serverName, int serverPort)
    {
      this.remoteAddress = remoteAddress;
      this.serverName = serverName;
      this.serverPort = serverPort;
    }

    public String getRemoteAddress()
    {
      return remoteAddress;
    }

    public String getServerName()
    {
      return serverName;
    }

    public int getServerPort()
    {
      return serverPort;
    }
  }

  /**
   * Set only around a reflective invocation in doPost and removed in a finally block, so code
   * running inside a remote method can ask getClientHost for the caller; outside that window it
   * holds nothing.
   */
  private static final ThreadLocal<RequestInfo> HOST_ADDRESS = new ThreadLocal<>();

  private static final ThreadLocal<TalreTroPrincipal> CURRENT_USER = new ThreadLocal<>();

  /**
   * Bound objects by name. The synchronized wrapper locks on itself, which lets bind hold the same
   * lock across its check and its put.
   */
  protected final Map<String, Remote> registry = Collections.synchronizedMap(new HashMap<>(200));

  /**
   * Volatile so that requests on other container threads see the flag once init has finished.
   */
  private volatile boolean initialized = false;

  /**
   * Resolves a MethodCall's parameter class names into Class objects for getMethod. Each name is
   * first tried through the loader of this servlet's own classes, or through Class.forName when
   * that loader is null. If that fails, array descriptors such as "[Ljava.lang.String;" are
   * retried with Class.forName, and the nine primitive keywords map to their primitive classes,
   * e.g. "int" yields int.class. Every success is cached by name, and any other unknown name
   * rethrows ClassNotFoundException.
   */
  private final ClassLoader loader = new ClassLoader()
  {
    private final ClassLoader webApp = getClass().getClassLoader();

    private final Hashtable cache = new Hashtable();

    public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
      Class c = (Class) cache.get(name);
      if (c != null)
      {
        return c;
      }

      try
      {
        if (webApp != null)
        {
          c = webApp.loadClass(name);
        } else
        {
          c = Class.forName(name);
        }
        cache.put(name, c);
      } catch (ClassNotFoundException e)
      {
        if (name.startsWith("["))
        {
          c = Class.forName(name, false, webApp);
        } else if ("boolean".equals(name))
        {
          c = boolean.class;
        } else if ("byte".equals(name))
        {
          c = byte.class;
        } else if ("double".equals(name))
        {
          c = double.class;
        } else if ("float".equals(name))
        {
          c = float.class;
        } else if ("int".equals(name))
        {
          c = int.class;
        } else if ("long".equals(name))
        {
          c = long.class;
        } else if ("short".equals(name))
        {
          c = short.class;
        } else if ("char".equals(name))
        {
          c = char.class;
        } else if ("void".equals(name))
        {
          c = void.class;
        } else
        {
          throw e;
        }
        cache.put(name, c);
      }
      return c;
    }
  };

  @Override
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
    ServletContext context = config.getServletContext();
    LOG.info("Initialization for context '{}' ok", context);
    // Set last, so a request can only pass the check in doPost after the container has handed over
    // its config.
    initialized = true;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    // Hands GET to HttpServlet's default doPost rather than this class's override, so a GET is
    // answered with the container's not-supported error and never reaches the registry.
    super.doPost(req, resp);
  }

  /**
   * Takes the first non-empty path segment after any leading slashes: "//orders/list" gives start
   * 2 and end 8, hence "orders". A path of "/" or "" leaves start >= end and yields null, as does
   * a null path.
   */
  protected static String parseFacadeName(String pathInfo)
  {
    if (pathInfo == null)
    {
      return null;
    }

    int start = 0;
    while (start < pathInfo.length() && pathInfo.charAt(start) == '/')
    {
      start++;
    }

    int end = pathInfo.indexOf('/', start);
    if (end < 0)
    {
      end = pathInfo.length();
    }

    if (start >= end)
    {
      return null;
    }

    return pathInfo.substring(start, end);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
  {
    MethodCall methodCall = null;
    Method method = null;
    Object returnValue = null;
    Throwable exception = null;

    // A request without a usable name is refused with status 400 and an empty body; every later
    // failure is instead reported inside a serialized Response.
    String facadeName = parseFacadeName(req.getPathInfo());
    if (facadeName == null)
    {
      res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }

    try
    {
      if (!initialized)
      {
        throw new RemoteException("ServletRegistry was not initialized by calling 'init(ServletConfig)'");
      }

      try
      {
        if (!WSServerUtil.isServerInitialized())
        {
          throw new ServerStartingException();
        }
        ObjectInputStream ois = new ObjectInputStream(req.getInputStream());
        // The filter must be set before readObject, since ObjectInputStream refuses a filter once
        // reading has begun; it then screens every class in the incoming graph, not only the
        // top-level object.
        ois.setObjectInputFilter(MINI_RMI_DESERIALIZATION_FILTER);
        Object request = ois.readObject();

        // A null or String body is a lookup, and the reply is the bound object itself, located by
        // the path name rather than by the String's content.
        if ((request instanceof String) || (request == null))
        {
          LOG.info("miniRMI call type: lookup for '{}'", facadeName);
          log("miniRMI call type: lookup for '" + facadeName + "'");
          returnValue = lookup(facadeName);
          if (returnValue == null)
          {
            throw new RemoteException("Object '" + request + "' not bound in registry");
          }
        } else if (request instanceof MethodCall)
        {
          LOG.debug("miniRMI call type: method invocation");
          methodCall = (MethodCall) request;
        } else
        {
          throw new RemoteException("Invalid RMI call data class '" + request.getClass() + "'");
        }
      } catch (ClassNotFoundException | InvalidClassException e)
      {
        throw new RemoteException("Invalid RMI call data class: " + e);
      } catch (RemoteException e)
      {
        throw e;
      } catch (IOException e)
      {
        throw new RemoteException("Error ocurred while deserializing incoming RMI call: " + e);
      }

      if (methodCall != null)
      {
        // lookup itself throws RemoteException when the name is unbound, so a call to a removed
        // entry fails here before any method is resolved.
        Remote target = lookup(facadeName);
        if (target == null)
        {
          throw new RemoteException("Reference to remote object expired or server restarted " + facadeName);
        }

        if (methodCall.methodName == null)
        {
          throw new RemoteException("Remote method name cannot be null");
        }

        // Top-level arguments that are ServerAuthenticator instances are refused before any method
        // is resolved or invoked.
        if (methodCall.parameters != null)
        {
          for (Object param : methodCall.parameters)
          {
            if (param instanceof ServerAuthenticator)
            {
              throw new RemoteException("ServerAuthenticator is not allowed in remote method calls");
            }
          }
        }

        // A null name array leaves paramClasses null, which getMethod treats as an empty parameter
        // list, so only a no-argument method can match.
        Class[] paramClasses = null;
        if (methodCall.paramClassNames != null)
        {
          paramClasses = new Class[methodCall.paramClassNames.length];
          for (int i = 0; i < methodCall.paramClassNames.length; i++)
          {
            paramClasses[i] = loader.loadClass(methodCall.paramClassNames[i]);
          }
        }

        Class targetClass = target.getClass();
        // getMethod finds only public methods, inherited ones included, with exactly these
        // parameter types; a mismatch raises NoSuchMethodException, handled below.
        method = targetClass.getMethod(methodCall.methodName, paramClasses);
        if ((returnValue == null) || (method.getReturnType() == Void.TYPE))
        {
          LOG.debug("Invoking method '{}'", method);
          // The finally block clears the value even when the method throws, so a pooled container
          // thread carries no caller data into its next request.
          HOST_ADDRESS.set(new RequestInfo(req.getRemoteHost(), req.getServerName(), req.getServerPort()));
          try
          {
            returnValue = invokeMethod(target, method, methodCall.parameters);
          } finally
          {
            HOST_ADDRESS.remove();
          }
        }
      }
    } catch (InvocationTargetException e)
    {
      // The target's own exception is logged only when WSApplicationException judges its stack
      // trace useful, but it is always sent back as the cause of a RemoteException.
      if (WSApplicationException.isStackTraceUseful(e.getCause()))
      {
        LOG.error("Remote method '" + method + "' throws an exception", e);
        log("Remote method '" + method + "' throws exception", e.getTargetException());
      }
      exception = new RemoteException("Exception thrown by remote method '" + methodCall.methodName + "'", e.getTargetException());
    } catch (NoSuchMethodException e)
    {
      // The message lists the requested parameter class names, e.g. "Remote object does not have a
      // method 'save' or bad arguments types: [java.lang.String, int]".
      StringBuilder msg = new StringBuilder().append("Remote object does not have a method '").append(methodCall.methodName).append("' or bad arguments types: [");
      if (methodCall.paramClassNames != null)
      {
        for (int i = 0; i < methodCall.paramClassNames.length; i++)
        {
          if (i != 0)
          {
            msg.append(", ");
          }
          msg.append(methodCall.paramClassNames[i]);
        }
      }
      msg.append("]");
      String s = msg.toString();
      LOG.error(s, e);
      exception = new RemoteException(s);
    } catch (RemoteException e)
    {
      LOG.error("Error ocurred during RMI call", e);
      exception = e;
    } catch (Throwable e)
    {
      String msg = "Unexpected error ocurred during RMI call";
      LOG.error(msg, e);
      exception = new RemoteException(msg, e);
    }

    try
    {
      // Exactly one Response is written per request: either a value with no exception, or a null
      // value with the RemoteException.
      MarshalOutputStream out = new MarshalOutputStream(facadeName, res.getOutputStream());
      res.setContentType("application/talretro-rmi");
      try
      {
        if (exception == null)
        {
          out.writeObject(new Response(returnValue, null));
        } else
        {
          // The stack trace is emptied before sending, so the client receives no server-side
          // frames.
          exception.setStackTrace(new StackTraceElement[0]);
          out.writeObject(new Response(null, (RemoteException) exception));
        }
      } catch (ObjectStreamException e)
      {
        LOG.error(String.format("Not serializable class %s in response of method %s", e.getMessage(), method), e);
        out.writeObject(new Response(null, new RemoteException("Error while serializing RMI response", e)));
      }
      out.flush();
    } catch (IOException e)
    {
      LOG.error("Error ocurred while writing RMI response", e);
    }
  }

  @Override
  public void bind(String name, Remote object) throws RemoteException
  {
    synchronized (registry)
    {
      if (registry.containsKey(name))
      {
        throw new RemoteException("Object of name '" + name + "' already bound in registry");
      }
      rebind(name, object);
    }
  }

  @Override
  public void rebind(String name, Remote object) throws RemoteException
  {
    if (!(object instanceof Remote))
    {
      throw new RemoteException("Only instances of " + Remote.class.getName() + " allowed for binding");
    }
    registry.put(name, object);
  }

  @Override
  public void unbind(String name)
  {
    registry.remove(name);
  }

  @Override
  public Remote lookup(String name) throws RemoteException
  {
    Remote target = registry.get(name);
    if (target == null)
    {
      throw new RemoteException("Object of name '" + name + "' not bound in registry");
    }
    return target;
  }

  @Override
  public String[] list()
  {
    Object[] srcNames = registry.keySet().toArray();
    String[] dstNames = new String[srcNames.length];
    for (int i = 0; i < srcNames.length; i++)
    {
      dstNames[i] = (String) srcNames[i];
    }
    return dstNames;
  }

  /**
   * An IllegalAccessException is rewrapped as InvocationTargetException, so doPost reports it as
   * an exception of the remote method rather than as an unexpected error; a null params array
   * calls the method with no arguments.
   */
  protected Object invokeMethod(Remote target, Method method, Object[] params) throws InvocationTargetException
  {
    try
    {
      return method.invoke(target, params);
    } catch (IllegalAccessException e)
    {
      throw new InvocationTargetException(e, "Cannot access method '" + method + "'");
    }
  }

  /**
   * Returns the remote host of the request whose method is executing on this thread, or null when
   * called outside doPost's invocation.
   */
  public static String getClientHost()
  {
    RequestInfo info = HOST_ADDRESS.get();
    if (info != null)
    {
      return info.remoteAddress;
    } else
    {
      return null;
    }
  }

  public static TalreTroPrincipal getTalreTroPrincipal()
  {
    return CURRENT_USER.get();
  }

  /**
   * Without a process-wide filter, a call may carry only the API's own classes and the plain Java
   * values they are made of (a Calendar brings its time zone).
   */
  private static final ObjectInputFilter MINI_RMI_ALLOWED_CLASSES = ObjectInputFilter.Config.createFilter(
      "java.lang.*;java.util.*;java.math.*;java.time.*;java.sql.*;sun.util.calendar.ZoneInfo;cz.talretro.**;!*");

  /**
   * Applied to every class met while reading a request. ServerAuthenticator and its subtypes are
   * rejected first, whatever else is configured. Otherwise a process-wide filter set through
   * ObjectInputFilter.Config decides, and only when none exists does the allow-list above, where *
   * covers one package, ** adds subpackages and the final !* rejects everything else.
   */
  private static final ObjectInputFilter MINI_RMI_DESERIALIZATION_FILTER = info -> {
    // serialClass is null for checks that concern only depth, references or array length, so those
    // skip the type test and go straight to the delegated filter.
    Class<?> c = info.serialClass();
    if ((c != null) && (ServerAuthenticator.class.isAssignableFrom(c)))
    {
      LOG.warn("Rejecting deserialization of {} via mini-RMI - not allowed in remote calls", c.getName());
      return ObjectInputFilter.Status.REJECTED;
    }
    ObjectInputFilter processFilter = ObjectInputFilter.Config.getSerialFilter();
    if (processFilter != null)
    {
      return processFilter.checkInput(info);
    } else
    {
      return MINI_RMI_ALLOWED_CLASSES.checkInput(info);
    }
  };
}
