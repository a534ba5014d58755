/*
 * Reads request values from an object of any class by reflection. The first wrapper built for a
 * class resolves all RequestMethod methods on it into a static per-class cache, and every accessor
 * later invokes those cached Method objects. Any lookup or invocation failure surfaces as a
 * RuntimeException.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Reflective wrapper around a servlet request object.
 */

public class RequestWrapper {

  protected static final Logger LOG = LoggerFactory.getLogger("XRebel");

  /**
   * One entry per request class, never evicted.
   */
  private static Map<Class<?>, Map<RequestMethod, Method>> METHOD_CACHE
          = new HashMap<Class<?>, Map<RequestMethod, Method>>();

  private final Object request;

  public RequestWrapper(Object request) {
    LOG.debug("new ServlerRequestWrapper");
    this.request = request;
    synchronized (METHOD_CACHE) {
      // Check and fill share one lock, so threads meeting a new class resolve it once; if a method
      // is missing the constructor throws, nothing is cached, and the next wrapper retries.
      if (!METHOD_CACHE.containsKey(request.getClass())) {
        try {
          initMethodCache(request.getClass());
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    }
  }

  private static void initMethodCache(Class<?> requestClass) throws NoSuchMethodException, SecurityException {
    LOG.debug("Initializing methodCache");
    Map<RequestMethod, Method> methodCache = new EnumMap<RequestMethod, Method>(RequestMethod.class);
    for (RequestMethod in : RequestMethod.values()) {
      // getHeader and getAttribute take one String argument; the others take none.
      if (in == RequestMethod.getHeader || in == RequestMethod.getAttribute) {
        methodCache.put(in, requestClass.getMethod(in.toString(), String.class));
      } else {
        methodCache.put(in, requestClass.getMethod(in.toString()));
      }
    }
    METHOD_CACHE.put(requestClass, methodCache);
  }

  private Object invoke2(RequestMethod name, Object... args) {
    try {
      // Exceptions thrown by the request method arrive wrapped in InvocationTargetException and
      // are wrapped again here.
      return lookupMethod(name).invoke(request, args);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private Method lookupMethod(RequestMethod name) {
    return METHOD_CACHE.get(request.getClass()).get(name);
  }

  public String method() {
    return (String) invoke2(RequestMethod.getMethod);
  }

  public String requestUri() {
    return (String) invoke2(RequestMethod.getRequestURI);
  }

  public String contextPath() {
    return (String) invoke2(RequestMethod.getContextPath);
  }

  public String remoteAddr() {
    return (String) invoke2(RequestMethod.getRemoteAddr);
  }

  public String header(String name) {
    return (String) invoke2(RequestMethod.getHeader, name);
  }

  public String attribute(String name) {
    return (String) invoke2(RequestMethod.getAttribute, name);
  }
}
