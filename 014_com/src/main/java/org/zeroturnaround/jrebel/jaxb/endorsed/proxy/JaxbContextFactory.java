/*
 * Keeps a fixed set of constructor arguments and a matching JAXBContextImpl constructor, so fresh
 * contexts can be built from the same arguments as often as needed.
 */
package org.zeroturnaround.jrebel.jaxb.endorsed.proxy;

import com.sun.xml.bind.v2.runtime.JAXBContextImpl;

import java.lang.reflect.Constructor;

/**
 * JAXBContextFactory that builds instances of {@link JAXBContextImpl} for us.
 */
public class JaxbContextFactory {

  private Object[] args;

  private Constructor<JAXBContextImpl> constructor;

  /**
   * Matching compares only the parameter count, not the types. With one argument, as passed from
   * the builder, a one-parameter constructor is chosen. If no constructor has that count, a
   * RuntimeException is thrown.
   */
  public JaxbContextFactory(Object... args) {
    this.args = args;

    for (Constructor<?> c : JAXBContextImpl.class.getDeclaredConstructors()) {
      if (c.getParameterTypes().length != this.args.length) continue;
      c.setAccessible(true);
      constructor = (Constructor<JAXBContextImpl>) c;
      // don't break, last found
    }

    if (constructor == null) throw new RuntimeException("No suitable constructor found");
  }

  /**
   * Every call creates a new instance, and all calls share the same args array.
   */
  public JAXBContextImpl buildContext() throws Exception {
    return constructor.newInstance(args);
  }

}
