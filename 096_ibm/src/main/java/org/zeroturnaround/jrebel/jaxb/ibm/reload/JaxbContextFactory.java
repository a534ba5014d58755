/*
 * Remembers the arguments a JAXBContextImpl was created with and a declared constructor taking
 * that many parameters, so a fresh context can be built reflectively on demand.
 */
package org.zeroturnaround.jrebel.jaxb.ibm.reload;

import com.ibm.jtc.jax.xml.bind.v2.runtime.JAXBContextImpl;

import java.lang.reflect.Constructor;

public class JaxbContextFactory {
  private Object[] args;
  private Constructor<JAXBContextImpl> constructor;

  @SuppressWarnings("unchecked")
  JaxbContextFactory(Object... args) {
    this.args = args;
    Constructor<JAXBContextImpl>[] constructorList = (Constructor<JAXBContextImpl>[]) JAXBContextImpl.class.getDeclaredConstructors();
    
    // Only the parameter count is matched. If several constructors share it, the last one in
    // reflection order is kept.
    for (Constructor<JAXBContextImpl> constructor : constructorList) {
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
