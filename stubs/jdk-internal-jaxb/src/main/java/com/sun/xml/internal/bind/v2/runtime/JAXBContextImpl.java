/*
 * Stand-in for the JAXB reference implementation that JDK 6-8 ship inside the runtime
 * (com.sun.xml.internal.bind.v2.runtime.JAXBContextImpl). No registry serves this internal copy;
 * the real class is the JDK's own at run time. Only what the JAXB integration reaches: the
 * bean-info map in the field "typeMap", read by reflection.
 */
package com.sun.xml.internal.bind.v2.runtime;

import java.util.HashMap;
import java.util.Map;

public final class JAXBContextImpl {

  private final Map<Class<?>, JaxBeanInfo<?>> typeMap = new HashMap<Class<?>, JaxBeanInfo<?>>();

  public JAXBContextImpl(Class<?>... classes) {
    for (Class<?> c : classes) {
      typeMap.put(c, new JaxBeanInfo<Object>(c));
    }
  }
}
