/*
 * Answers subtype questions by walking getSuperclass and getInterfaces and comparing names. This
 * works for any subclass that can report its own supertypes.
 */
package com.talnolio.javarebel;

abstract class TypeInfo {

  abstract TypeInfo getSuperclass();
  abstract boolean isInterface();
  abstract String getName();
  abstract TypeInfo[] getInterfaces();

  boolean implementsType(TypeInfo t2) {
    TypeInfo t = this;
    while (t != null) {
      TypeInfo[] ii = t.getInterfaces();
      for (int i = 0; i < ii.length; i++) {
        TypeInfo interf = ii[i];
        if (interf.getName().equals(t2.getName())) {
          return true;
        } else if (interf.implementsType(t2)) {
          return true;
        }
      }
      t = t.getSuperclass();
    }
    return false;
  }

  boolean hasSuperclass(TypeInfo t2) {
    TypeInfo t = this;
    while (t != null) {
      if (t.getSuperclass() != null && t.getSuperclass().getName().equals(t2.getName())) {
        return true;
      }
      t = t.getSuperclass();
    }
    return false;
  }

  /**
   * Reads as "c can be assigned to this". It is true for the same object, when this is a proper
   * superclass or an implemented interface of c, or when this is java.lang.Object and c is an
   * interface.
   */
  boolean isAssignableTo(TypeInfo c) {
    if (this == c) {
      return true;
    } else if (c.hasSuperclass(this)) {
      return true;
    } else if (isInterface() && c.implementsType(this)) {
      return true;
    } else if (c.isInterface() && "java.lang.Object".equals(this.getName())) {
      return true;
    }
    return false;
  }

}
