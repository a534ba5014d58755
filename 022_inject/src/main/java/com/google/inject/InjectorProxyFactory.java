package com.google.inject;

import java.lang.reflect.Method;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodFilter;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory;

/**
 * Makes the injector proxies that GuiceCBP's createInjector returns. The proxy class is defined in
 * this class's loader, which sees Guice as well as JrInjectorProxy and the bundled javassist.
 */
public class InjectorProxyFactory extends ProxyFactory {

  public InjectorProxyFactory() {
    setFilter(new MethodFilter() {
      public boolean isHandled(Method m) {
        // finalize stays on the proxy class itself, so garbage collection never reaches the handler
        return !m.getName().equals("finalize");
      }
    });
  }

  protected ClassLoader getClassLoader() {
    return InjectorProxyFactory.class.getClassLoader();
  }
}
