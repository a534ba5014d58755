/*
 * Name-based model of a type hierarchy. extendsType walks the superclass chain, and implementsType
 * searches the interfaces of each class in that chain recursively. isAssignableFrom combines both
 * and also treats Object as assignable from any interface.
 */
package com.talnolio.javarebel;

abstract class TypeNode {

  abstract TypeNode getSuperType();

  abstract boolean isInterface();

  abstract String getName();

  abstract TypeNode[] getInterfaceTypes();

  boolean implementsType(TypeNode node) {
    for (TypeNode current = this; current != null; current = current.getSuperType()) {
      for (TypeNode i : current.getInterfaceTypes()) {
        if (i.getName().equals(node.getName()) || i.implementsType(node)) {
          return true;
        }
      }
    }
    return false;
  }

  boolean extendsType(TypeNode node) {
    for (TypeNode current = this; current != null; current = current.getSuperType()) {
      // Comparison starts at the direct superclass and uses names, so a type never extends itself,
      // and nodes of different kinds for one type still match.
      if (current.getSuperType() != null && current.getSuperType().getName().equals(node.getName())) {
        return true;
      }
    }
    return false;
  }

  boolean isAssignableFrom(TypeNode type) {
    if (this == type) {
      return true;
    }
    if (type.extendsType(this)) {
      return true;
    }
    if (isInterface() && type.implementsType(this)) {
      return true;
    }
    if (type.isInterface() && "java.lang.Object".equals(this.getName())) {
      return true;
    }
    return false;
  }

}
