/*
 * Stand-in for the JAXB implementation that IBM's JDK ships inside its runtime
 * (com.ibm.jtc.jax.xml.bind.v2.runtime.JAXBContextImpl). No registry serves it; the real class is
 * the IBM JDK's own at run time. Only what the IBM JAXB integration reaches: the constructors
 * (found by reflection) and the bean-info map in the field "typeMap", read by reflection.
 */
package com.ibm.jtc.jax.xml.bind.v2.runtime;

import java.util.HashMap;

import javax.xml.namespace.QName;

public class JAXBContextImpl {

  private final HashMap<QName, JaxBeanInfo<?>> typeMap = new HashMap<QName, JaxBeanInfo<?>>();

  public JAXBContextImpl(Class<?>... classes) {
    for (Class<?> c : classes) {
      typeMap.put(new QName(c.getName()), new JaxBeanInfo<Object>(c));
    }
  }
}
