/*
 * Stand-in for the JDK-internal JAXB reference implementation class
 * com.sun.xml.internal.bind.v2.runtime.unmarshaller.UnmarshallerImpl (JDK 6-8). The real class is
 * the JDK's own at run time; only the constructor that the JAXB integration calls is kept.
 */
package com.sun.xml.internal.bind.v2.runtime.unmarshaller;

import com.sun.xml.internal.bind.v2.runtime.AssociationMap;
import com.sun.xml.internal.bind.v2.runtime.JAXBContextImpl;

public final class UnmarshallerImpl {

  final JAXBContextImpl context;

  final AssociationMap assoc;

  public UnmarshallerImpl(JAXBContextImpl context, AssociationMap assoc) {
    this.context = context;
    this.assoc = assoc;
  }
}
