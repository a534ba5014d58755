/*
 * Keeps the arguments of one JAXBContextImpl constructor call and a declared constructor with the
 * same parameter count, so that buildContext can create fresh contexts from the same arguments any
 * number of times.
 */
package org.zeroturnaround.jrebel.jaxb.java6.proxy;

import com.sun.xml.internal.bind.v2.runtime.JAXBContextImpl;

import java.lang.reflect.Constructor;

public class JaxbContextFactory {

  private Object[] args;
  private Constructor<JAXBContextImpl> constructor;

  public JaxbContextFactory(Object... args) {
    this.args = args;

    // If several constructors share that parameter count, the last one in reflected order is the
    // one kept.
    for (Constructor c : JAXBContextImpl.class.getDeclaredConstructors()) {
      if (c.getParameterTypes().length == this.args.length) {
        c.setAccessible(true);
        this.constructor = c;
      }
    }

    if (this.constructor == null)
      throw new RuntimeException("No suitable constructor found");
  }

  public JAXBContextImpl buildContext() throws Exception {
    return this.constructor.newInstance(args);
  }
}
