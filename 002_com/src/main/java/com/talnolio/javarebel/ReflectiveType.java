/*
 * Wraps an already loaded Class and answers hierarchy questions through reflection, wrapping each
 * supertype and interface in a new ReflectiveType.
 */
package com.talnolio.javarebel;

class ReflectiveType extends TypeNode {

  Class<?> clazz;

  ReflectiveType(Class<?> clazz) {
    this.clazz = clazz;
  }

  @Override
  TypeNode getSuperType() {
    Class<?> superClass = clazz.getSuperclass();
    // getSuperclass gives null for Object, interfaces and primitives, which ends hierarchy walks.
    if (superClass != null) {
      return new ReflectiveType(superClass);
    }
    return null;
  }

  @Override
  boolean isInterface() {
    return clazz.isInterface();
  }

  @Override
  TypeNode[] getInterfaces() {
    Class<?>[] interfaces = clazz.getInterfaces();
    TypeNode[] nodeInterfaces = new TypeNode[interfaces.length];
    for (int i = 0; i < nodeInterfaces.length; i++) {
      nodeInterfaces[i] = new ReflectiveType(interfaces[i]);
    }
    return nodeInterfaces;
  }

  @Override
  String getName() {
    return clazz.getName();
  }

  @Override
  boolean isAssignableFrom(TypeNode typeNode) {
    // When both sides are loaded classes, the JVM's own check decides. Mixed pairs use TypeNode's
    // name-based walk.
    if (typeNode instanceof ReflectiveType) {
      return clazz.isAssignableFrom(((ReflectiveType) typeNode).clazz);
    }
    return super.isAssignableFrom(typeNode);
  }
}
