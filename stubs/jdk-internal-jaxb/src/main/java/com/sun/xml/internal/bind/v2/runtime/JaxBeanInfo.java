/*
 * Stand-in for the JDK-internal JAXB reference implementation class
 * com.sun.xml.internal.bind.v2.runtime.JaxBeanInfo (JDK 6-8). Only the mapped type is kept.
 */
package com.sun.xml.internal.bind.v2.runtime;

public class JaxBeanInfo<BeanT> {

  public final Class<BeanT> jaxbType;

  @SuppressWarnings("unchecked")
  protected JaxBeanInfo(Class<?> jaxbType) {
    this.jaxbType = (Class<BeanT>) jaxbType;
  }
}
