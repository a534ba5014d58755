package com.talnolio.jdi.proxy;

import java.lang.reflect.InvocationHandler;

/**
 * Makes the objects through which the JDI wrappers are handed to the IDE: an object that
 * implements the given interfaces and passes every call to the handler. The configuration names
 * the builder, so an IDE can supply one that fits its class loading.
 */
public interface FactoryBuilder {

  Object newProxy(ClassLoader loader, Class<?>[] interfaces, InvocationHandler handler);
}
