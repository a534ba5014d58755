/*
 * Stand-in for the IBM JDK-internal JAXB class com.ibm.jtc.jax.xml.bind.v2.runtime.MarshallerImpl.
 * The real class is the IBM JDK's own at run time; only the constructor that the IBM JAXB
 * integration calls is kept.
 */
package com.ibm.jtc.jax.xml.bind.v2.runtime;

public final class MarshallerImpl {

  final JAXBContextImpl context;

  final AssociationMap assoc;

  public MarshallerImpl(JAXBContextImpl owner, AssociationMap assoc) {
    this.context = owner;
    this.assoc = assoc;
  }
}
