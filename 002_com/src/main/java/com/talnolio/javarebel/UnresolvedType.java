/*
 * Represents a class that no loader or layer could supply. It is modeled as a direct subclass of
 * Object with no interfaces, so climbing from it reaches Object next.
 */
package com.talnolio.javarebel;

class UnresolvedType extends TypeNode {

  final String name;
  final ClassHierarchyWriter owner;

  UnresolvedType(ClassHierarchyWriter owner, String name) {
    this.owner = owner;
    this.name = name;
  }

  @Override
  TypeNode getSuperType() {
    return new ReflectiveType(Object.class);
  }

  @Override
  boolean isInterface() {
    return false;
  }

  @Override
  String getName() {
    return name;
  }

  @Override
  TypeNode[] getInterfaces() {
    return new TypeNode[0];
  }
}
