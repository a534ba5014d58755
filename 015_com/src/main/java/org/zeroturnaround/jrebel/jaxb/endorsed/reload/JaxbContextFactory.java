/*
 * Holds a fixed argument array and the JAXBContextImpl constructor whose parameter count matches
 * it, so that buildContext can create new contexts from those arguments on demand.
 */
package org.zeroturnaround.jrebel.jaxb.endorsed.reload;

import com.sun.xml.bind.v2.runtime.JAXBContextImpl;

import java.lang.reflect.Constructor;

/**
 * Creates JAXBContextImpl instances through the declared constructor whose
 * parameter count matches the given arguments.
 */
@SuppressWarnings("unchecked")
public class JaxbContextFactory {

  private Object[] args;
  private Constructor<JAXBContextImpl> constructor;

  JaxbContextFactory(Object... args) {
    this.args = args;

    Constructor<JAXBContextImpl>[] constructorList = (Constructor<JAXBContextImpl>[]) JAXBContextImpl.class.getDeclaredConstructors();

    for(Constructor<JAXBContextImpl> constructor : constructorList) {
      // Argument types are not checked. When several constructors share this count, the one that
      // comes last in the reflection array is kept.
      if(constructor.getParameterTypes().length == this.args.length) {
        // Lets buildContext invoke constructors that are not public.
        constructor.setAccessible(true);
        this.constructor = constructor;
      }
    }

    if(this.constructor == null) {
      throw new RuntimeException("No suitable constructor found");
    }
  }

  public JAXBContextImpl buildContext() throws Exception {
    return constructor.newInstance(args);
  }

}
