/*
 * Applies the same construction scheme to the JDK-internal JAXBContextImpl. The constructor is
 * picked once by matching its parameter count to the stored arguments, and each buildContext call
 * then creates a fresh context from those same arguments.
 */
package org.zeroturnaround.jrebel.jaxb.java6.reload;

import com.sun.xml.internal.bind.v2.runtime.JAXBContextImpl;

import java.lang.reflect.Constructor;

@SuppressWarnings("unchecked")
public class JaxbContextFactory {

  private Object[] args;
  private Constructor<JAXBContextImpl> constructor;

  JaxbContextFactory(Object... args) {
    this.args = args;

    Constructor<JAXBContextImpl>[] constructorList = (Constructor<JAXBContextImpl>[]) JAXBContextImpl.class.getDeclaredConstructors();

    for(Constructor<JAXBContextImpl> constructor : constructorList) {
      if(constructor.getParameterTypes().length == this.args.length) {
        constructor.setAccessible(true);
        this.constructor = constructor;
      }
    }

    if(this.constructor == null) {
      throw new RuntimeException("No suitable constructor found");
    }
  }

  /**
   * newInstance wraps any exception thrown by the JAXBContextImpl constructor in an
   * InvocationTargetException.
   */
  public JAXBContextImpl buildContext() throws Exception {
    return constructor.newInstance(args);
  }

}
