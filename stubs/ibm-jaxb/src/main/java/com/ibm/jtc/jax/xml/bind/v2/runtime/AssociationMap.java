/*
 * Stand-in for the IBM JDK-internal JAXB class com.ibm.jtc.jax.xml.bind.v2.runtime.AssociationMap
 * (binder node associations). Only named as the second constructor parameter of MarshallerImpl and
 * UnmarshallerImpl.
 */
package com.ibm.jtc.jax.xml.bind.v2.runtime;

public final class AssociationMap<XmlNode> {
}
