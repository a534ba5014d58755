/*
 * TypeNode backed by a loaded Class that answers hierarchy queries through reflection. Each
 * superclass and interface is wrapped in a new node on every call. When both sides are reflective,
 * isAssignableFrom defers to Class.isAssignableFrom; otherwise it falls back to the name-based
 * walk.
 */
package com.talnolio.javarebel;

class ReflectiveTypeNode extends TypeNode {

  Class clazz;

  ReflectiveTypeNode(Class clazz) {
    this.clazz = clazz;
  }

  TypeNode getSuperType() {
    Class c = clazz.getSuperclass();
    if (c != null) {
      return new ReflectiveTypeNode(c);
    }
    return null;
  }

  boolean isInterface() {
    return clazz.isInterface();
  }

  TypeNode[] getInterfaces() {
    Class[] clazzes = clazz.getInterfaces();
    TypeNode[] nodes = new TypeNode[clazzes.length];
    for (int i = 0; i < nodes.length; i++) {
      nodes[i] = new ReflectiveTypeNode(clazzes[i]);
    }
    return nodes;
  }

  String getName() {
    return clazz.getName();
  }

  boolean isAssignableFrom(TypeNode type) {
    if (type instanceof ReflectiveTypeNode) {
      ReflectiveTypeNode that = (ReflectiveTypeNode) type;
      return this.clazz.isAssignableFrom(that.clazz);
    }
    return super.isAssignableFrom(type);
  }
}
