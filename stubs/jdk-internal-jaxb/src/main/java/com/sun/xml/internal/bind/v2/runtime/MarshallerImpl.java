/*
 * Stand-in for the JDK-internal JAXB reference implementation class
 * com.sun.xml.internal.bind.v2.runtime.MarshallerImpl (JDK 6-8). The real class is the JDK's own
 * at run time; only the constructor that the JAXB integration calls is kept.
 */
package com.sun.xml.internal.bind.v2.runtime;

public final class MarshallerImpl {

  final JAXBContextImpl context;

  final AssociationMap assoc;

  public MarshallerImpl(JAXBContextImpl owner, AssociationMap assoc) {
    this.context = owner;
    this.assoc = assoc;
  }
}
