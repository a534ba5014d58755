/*
 * Common hierarchy model over loaded classes, class-file bytes and unresolved names. Assignability
 * is decided by walking superclass and interface chains and comparing names, so nodes of different
 * kinds for the same class match.
 */
package com.talnolio.javarebel;

abstract class TypeNode {

  abstract TypeNode getSuperType();

  abstract boolean isInterface();

  abstract String getName();

  abstract TypeNode[] getInterfaces();

  /**
   * Walks this type and each superclass, checking every directly implemented interface by name and
   * recursing into its superinterfaces.
   */
  boolean hasAncestor(TypeNode other) {
    TypeNode node = this;
    while (node != null) {
      TypeNode[] ifaces = node.getInterfaces();
      for (int i = 0; i < ifaces.length; i++) {
        TypeNode iface = ifaces[i];
        if (iface.getName().equals(other.getName())) {
          return true;
        }
        if (iface.hasAncestor(other)) {
          return true;
        }
      }
      node = node.getSuperType();
    }
    return false;
  }

  /**
   * Matches only strict superclasses: the node itself is never compared, only each supertype up
   * the chain.
   */
  boolean hasSuperClass(TypeNode other) {
    TypeNode node = this;
    while (node != null) {
      if (node.getSuperType() != null && node.getSuperType().getName().equals(other.getName())) {
        return true;
      }
      node = node.getSuperType();
    }
    return false;
  }

  boolean isAssignableFrom(TypeNode typeNode) {
    if (this == typeNode) {
      return true;
    }
    if (typeNode.hasSuperClass(this)) {
      return true;
    }
    if (this.isInterface() && typeNode.hasAncestor(this)) {
      return true;
    }
    // Needed because a reflected interface has no superclass chain leading to Object.
    if (typeNode.isInterface() && "java.lang.Object".equals(getName())) {
      return true;
    }
    return false;
  }
}
