/*
 * Describes a type's place in the class hierarchy through four abstract queries, and builds
 * subtype tests on them by walking superclass chains and interface lists. Types are matched by
 * name rather than by identity, because implementations may return a fresh object each time the
 * same type is looked up.
 */
package com.talnolio.javarebel;

abstract class HierarchyType {
  abstract HierarchyType getSuperType();
  abstract boolean isInterface();
  abstract String getName();
  abstract HierarchyType[] getInterfaces();

  boolean implementsType(HierarchyType superType) {
    HierarchyType current = this;
    while (current != null) {
      HierarchyType[] interfaces = current.getInterfaces();
      for (int i = 0; i < interfaces.length; i++) {
        HierarchyType interfaze = interfaces[i];
        // Recursing into each interface also finds interfaces that are inherited through other
        // interfaces.
        if (interfaze.getName().equals(superType.getName())) {
          return true;
        } else if (interfaze.implementsType(superType)) {
          return true;
        }
      }
      current = current.getSuperType();
    }
    return false;
  }

  boolean extendsType(HierarchyType superType) {
    {
      HierarchyType current = this;
      while (current != null) {
        if (current.getSuperType() != null && current.getSuperType().getName().equals(superType.getName())) {
          return true;
        }
        current = current.getSuperType();
      }
      return false;
    }
  }
  
  /**
   * Despite its name, the argument is the candidate subtype: Number.isAssignableFrom(Integer)
   * succeeds through Integer.extendsType(Number).
   */
  boolean isAssignableFrom(HierarchyType superType) {
    if (this == superType) {
      return true;
    }
    if (superType.extendsType(this)) {
      return true;
    }
    if (isInterface() && superType.implementsType(this)) {
      return true;
    }
    if (superType.isInterface() && "java.lang.Object".equals(this.getName())) {
      return true;
    }
    return false;
  }
}
