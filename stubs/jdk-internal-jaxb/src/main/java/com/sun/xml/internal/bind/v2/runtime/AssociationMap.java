/*
 * Stand-in for the JDK-internal JAXB reference implementation class
 * com.sun.xml.internal.bind.v2.runtime.AssociationMap (JDK 6-8; binder node associations).
 * Only named as the second constructor parameter of MarshallerImpl and UnmarshallerImpl.
 */
package com.sun.xml.internal.bind.v2.runtime;

public final class AssociationMap<XmlNode> {
}
