/*
 * Records the arguments a JAXBContextImpl was constructed with, together with a reflectively
 * opened constructor of the same arity, so that buildContext can create a fresh context from those
 * same arguments.
 */
package org.zeroturnaround.jrebel.jaxb.java6.reload;

import com.sun.xml.internal.bind.v2.runtime.JAXBContextImpl;

import java.lang.reflect.Constructor;

public class JaxbContextFactory {

  private Object[] args;
  private Constructor<JAXBContextImpl> constructor;

  @SuppressWarnings("unchecked")
  JaxbContextFactory(Object... args) {
    this.args = args;
    for (Constructor constructor : JAXBContextImpl.class.getDeclaredConstructors()) {
      // Constructors are matched on parameter count only. When several match, the last one
      // returned by getDeclaredConstructors replaces the earlier ones.
      if (constructor.getParameterTypes().length == this.args.length) {
        constructor.setAccessible(true);
        this.constructor = constructor;
      }
    }

    if (constructor == null) {
      throw new RuntimeException("No suitable constructor found");
    }
  }

  public JAXBContextImpl buildContext() throws Exception {
    return constructor.newInstance(args);
  }
}
