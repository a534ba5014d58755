/*
 * Builds proxy subclasses of a given class with the bundled javassist ProxyFactory and hands out
 * instances whose calls go to a MethodHandler. createProxy gets the proxy class from
 * _createProxyClass, which keeps one proxy class per original class in a weak cache guarded by the
 * class lock, then instantiates it through a public constructor taking a Nop argument and sets the
 * handler.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyObject;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.generic.Nop;
import org.zeroturnaround.javarebel.integration.generic.NopConstructorCBP;

public class ProxyUtil {

  private static final Logger log = LoggerFactory.getInstance();
  
  /**
   * Values are WeakReferences because a proxy class refers to its superclass, the key; a strong
   * value would keep the key reachable and the entry would never be dropped.
   */
  private static final Map<Class<?>, Reference<Class<?>>> proxyClasses =
    new WeakHashMap<Class<?>, Reference<Class<?>>>();
  
  public static Object createProxy(Class<?> clazz, MethodHandler handler) throws Throwable {
    try {
      Class<?> proxy = _createProxyClass(clazz);
      Constructor<?> constructor = proxy.getConstructor(new Class[] { Nop.class });
      Object instance = constructor.newInstance(new Object[] { null });
      ((ProxyObject) instance).setHandler(handler);
      return instance;
    } catch (Throwable e) {
      String message = "Could not create proxy instnace of " + MiscUtil.identityToString(clazz);
      // A missing (Nop) constructor gets a hint naming NopConstructorCBP; every failure is logged
      // and the original throwable is rethrown.
      if (e instanceof NoSuchMethodException) {
        message += ": The class must be processed by " + NopConstructorCBP.class.getName();
      }
      
      log.errorEcho(message, e);
      throw e;
    }
  }
  
  public synchronized static Class<?> _createProxyClass(Class<?> clazz) {
    Reference<Class<?>> proxyRef = proxyClasses.get(clazz);
    // A cleared reference means the proxy class was collected, so the code falls through and
    // builds and caches a new one.
    if (proxyRef != null) {
      Class<?> proxy = proxyRef.get();
      
      if (proxy != null) {
        if (log.isTraceEnabled()) {
          log.trace("ProxyUtil: Using existing proxy class " + MiscUtil.identityToString(proxy) +
            " for " + MiscUtil.identityToString(clazz));
        }
        
        return proxy;
      }
    }
    
    ProxyFactory proxyFactory = new ProxyFactory();
    proxyFactory.setSuperclass(clazz);
    Class<?> proxy = proxyFactory.createClass();
    
    if (log.isEnabled()) {
      log.log("ProxyUtil: Created proxy class " + MiscUtil.identityToString(proxy) + 
        " for " + MiscUtil.identityToString(clazz));
    }
    
    proxyClasses.put(clazz, new WeakReference<Class<?>>(proxy));
    return proxy;
  }

}
