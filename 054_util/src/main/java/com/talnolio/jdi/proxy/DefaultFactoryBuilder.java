package com.talnolio.jdi.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * Builds the wrapper proxies with {@link Proxy}.
 */
public class DefaultFactoryBuilder implements FactoryBuilder {

  @Override
  public Object newProxy(ClassLoader loader, Class<?>[] interfaces, InvocationHandler handler) {
    return Proxy.newProxyInstance(loader, interfaces, handler);
  }

  @Override
  public String toString() {
    return "DefaultFactoryBuilder";
  }
}
