/*
 * Stand-in for the IBM JDK-internal JAXB class com.ibm.jtc.jax.xml.bind.v2.runtime.JaxBeanInfo.
 * Only the mapped type is kept.
 */
package com.ibm.jtc.jax.xml.bind.v2.runtime;

public class JaxBeanInfo<BeanT> {

  public final Class<BeanT> jaxbType;

  @SuppressWarnings("unchecked")
  protected JaxBeanInfo(Class<?> jaxbType) {
    this.jaxbType = (Class<BeanT>) jaxbType;
  }
}
