package com.talnolio.jdi;

import com.sun.jdi.connect.spi.Connection;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.VMConnectionController;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Hands a wrapped JDI object to the IDE as an object that implements every public interface of
 * the underlying one, also those of the IDE's own JDI extensions. A call of a method that the JR
 * wrapper implements goes to the wrapper; any other call goes to the underlying object with its
 * arguments unwrapped, and its result is wrapped.
 */
public final class JRWrapperProxy implements InvocationHandler {

  private final JRVirtualMachine vm;
  private final Object wrapper;
  private final Object underlying;

  private JRWrapperProxy(JRVirtualMachine vm, Object wrapper, Object underlying) {
    this.vm = vm;
    this.wrapper = wrapper;
    this.underlying = underlying;
  }

  /**
   * Returns the wrapper itself when it implements every public interface of the underlying object,
   * otherwise a proxy over them. With a null wrapper every call goes to the underlying object. vm is
   * null only for objects met before any virtual machine exists (the manager and connectors).
   */
  public static Object expose(JRVirtualMachine vm, Object wrapper, Object underlying, Class<?>... extra) {
    Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
    for (Class<?> c = underlying.getClass(); c != null; c = c.getSuperclass()) {
      collectInterfaces(c, interfaces);
    }
    boolean needed = wrapper == null || extra.length > 0;
    for (Class<?> i : interfaces) {
      if (!i.isInstance(wrapper)) {
        needed = true;
      }
    }
    if (!needed) {
      return wrapper;
    }
    for (Class<?> i : extra) {
      interfaces.add(i);
    }
    JRWrapperProxy handler = new JRWrapperProxy(vm, wrapper, underlying);
    Class<?>[] types = interfaces.toArray(new Class<?>[interfaces.size()]);
    try {
      return Configuration.getInstance().getWrapperProxyBuilder().newProxy(JRWrapperProxy.class.getClassLoader(), types, handler);
    }
    catch (IllegalArgumentException e) {
      // some interface is not visible from this loader, so the underlying object's loader is tried
      return Configuration.getInstance().getWrapperProxyBuilder().newProxy(underlying.getClass().getClassLoader(), types, handler);
    }
  }

  private static void collectInterfaces(Class<?> c, Set<Class<?>> result) {
    for (Class<?> i : c.getInterfaces()) {
      if (Modifier.isPublic(i.getModifiers()) && i.getModule().isExported(i.getPackageName())) {
        result.add(i);
      }
      collectInterfaces(i, result);
    }
  }

  private static JRWrapperProxy handler(Object o) {
    if (o != null && Proxy.isProxyClass(o.getClass())) {
      InvocationHandler h = Proxy.getInvocationHandler(o);
      if (h instanceof JRWrapperProxy) {
        return (JRWrapperProxy) h;
      }
    }
    return null;
  }

  public static boolean isProxy(Object o) {
    return handler(o) != null;
  }

  /**
   * The JR wrapper behind a proxy, or the object itself when it is no proxy or has none.
   */
  @SuppressWarnings("unchecked")
  public static <T> T up(T o) {
    JRWrapperProxy h = handler(o);
    return h != null && h.wrapper != null ? (T) h.wrapper : o;
  }

  /**
   * The underlying object of a proxy.
   */
  static Object underlyingOf(Object proxy) {
    return handler(proxy).underlying;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    if (method.getDeclaringClass() == Object.class) {
      String name = method.getName();
      if ("equals".equals(name)) {
        return Boolean.valueOf(underlying.equals(JRWrapper.unwrap(args[0])));
      }
      if ("hashCode".equals(name)) {
        return Integer.valueOf(underlying.hashCode());
      }
      if ("toString".equals(name)) {
        return wrapper != null ? wrapper.toString() : underlying.toString();
      }
    }
    try {
      if (wrapper != null && method.getDeclaringClass().isInstance(wrapper)) {
        return method.invoke(wrapper, args);
      }
      Object[] unwrapped = unwrapArgs(args);
      Object result;
      if (vm != null && underlying instanceof EventRequest) {
        result = vm.eventManager().invokeOnRequest((EventRequest) underlying, method, unwrapped);
      }
      else if (vm != null && underlying instanceof EventRequestManager) {
        result = vm.eventManager().invokeOnRequestManager(method, unwrapped);
      }
      else if (vm == null && "createVirtualMachine".equals(method.getName()) && unwrapped[0] instanceof Connection) {
        result = createVirtualMachine(method, unwrapped);
      }
      else {
        result = method.invoke(underlying, unwrapped);
      }
      return JRWrapper.wrap(vm, result);
    }
    catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  /**
   * The manager makes the machine on a connection that the configuration's controller watches,
   * when it names one.
   */
  private Object createVirtualMachine(Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
    VMConnectionController controller = Configuration.getInstance().getVMConnectionController();
    if (controller == null) {
      return method.invoke(underlying, args);
    }
    args[0] = new JRConnection((Connection) args[0], controller);
    Object result = JRWrapper.wrap(null, method.invoke(underlying, args));
    controller.onVirtualMachineCreated(result, args[0]);
    return result;
  }

  private static Object[] unwrapArgs(Object[] args) {
    if (args == null) {
      return null;
    }
    List<Object> result = new ArrayList<Object>(args.length);
    for (Object a : args) {
      result.add(JRWrapper.unwrap(a));
    }
    return result.toArray();
  }
}
