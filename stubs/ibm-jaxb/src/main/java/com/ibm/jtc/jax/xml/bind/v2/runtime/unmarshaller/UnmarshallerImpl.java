/*
 * Stand-in for the IBM JDK-internal JAXB class
 * com.ibm.jtc.jax.xml.bind.v2.runtime.unmarshaller.UnmarshallerImpl. The real class is the IBM
 * JDK's own at run time; only the constructor that the IBM JAXB integration calls is kept.
 */
package com.ibm.jtc.jax.xml.bind.v2.runtime.unmarshaller;

import com.ibm.jtc.jax.xml.bind.v2.runtime.AssociationMap;
import com.ibm.jtc.jax.xml.bind.v2.runtime.JAXBContextImpl;

public final class UnmarshallerImpl {

  final JAXBContextImpl context;

  final AssociationMap assoc;

  public UnmarshallerImpl(JAXBContextImpl context, AssociationMap assoc) {
    this.context = context;
    this.assoc = assoc;
  }
}
