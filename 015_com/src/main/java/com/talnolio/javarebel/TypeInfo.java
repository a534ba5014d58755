/*
 * Abstract view of a class used for common-superclass checks; it answers by walking superclass and
 * interface links and comparing names rather than object identity.
 */
package com.talnolio.javarebel;

abstract class TypeInfo {

  abstract TypeInfo getSuperType();

  abstract boolean isInterface();

  abstract java.lang.String getName();

  abstract TypeInfo[] getInterfaces();

  /**
   * Searches the interfaces of this type and of each superclass, recursing into superinterfaces
   * and matching by name.
   */
  boolean implementsType(TypeInfo type) {
    for (TypeInfo t = this; t != null; t = t.getSuperType()) {
      TypeInfo[] ifaces = t.getInterfaces();
      for (int i = 0; i < ifaces.length; ++i) {
        TypeInfo iface = ifaces[i];
        if (iface.getName().equals(type.getName()) || iface.implementsType(type)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True when the given type's name appears anywhere above this type in its superclass chain, not
   * only as the immediate superclass.
   */
  boolean hasDirectSuper(TypeInfo type) {
    for (TypeInfo t = this; t != null; t = t.getSuperType()) {
      if (t.getSuperType() != null && t.getSuperType().getName().equals(type.getName())) {
        return true;
      }
    }
    return false;
  }

  boolean isAssignableFrom(TypeInfo type) {
    // Identity matches only the same cached view; separate views of one type are caught by the
    // name checks below.
    if (this == type) {
      return true;
    }
    if (type.hasDirectSuper(this)) {
      return true;
    }
    if (this.isInterface() && type.implementsType(this)) {
      return true;
    }
    // Any interface is assignable to java.lang.Object.
    if (type.isInterface() && "java.lang.Object".equals(this.getName())) {
      return true;
    }
    return false;
  }

}
