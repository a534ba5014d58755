/*
 * Type node for the common-superclass search, built from a class file header: the name as given,
 * plus the superclass, interfaces and access read once from the reader. Superclass and interface
 * nodes are resolved lazily through the owning writer's cachedType, so shared types come from its
 * cache.
 */
package com.talnolio.javarebel;

class TypeNode3 extends TypeNode2 {

  private ClassLoader loader;

  int access;
  String superName;
  String[] interfaces;
  String name;
  final CommonSuperWriter owner;

  public TypeNode3(CommonSuperWriter owner, ClassFileReader source, String name, ClassLoader loader) {
    this.owner = owner;
    this.loader = loader;
    this.name = name;
    this.superName = source.getSuperName();
    this.interfaces = source.getInterfaces();
    this.access = source.getAccess();
  }

  @Override
  String getName() {
    return name;
  }

  int getAccess() {
    return access;
  }

  @Override
  TypeNode2 getSuper() {
    // Gives null when the header names no superclass; the name is switched to dotted form to match
    // the cache keys.
    return (superName == null) ? null : owner.cachedType(superName.replace('/', '.'), loader);
  }

  @Override
  TypeNode2[] getInterfaces() {
    // A header with no interface list gives an empty array rather than null.
    if (interfaces == null) {
      return new TypeNode2[0];
    }
    TypeNode2[] res = new TypeNode2[interfaces.length];
    for (int i = 0; i < res.length; i++) {
      res[i] = owner.cachedType(interfaces[i].replace('/', '.'), loader);
    }
    return res;
  }

  @Override
  boolean isInterface() {
    return (getAccess() & Opcodes.ACC_INTERFACE) != 0;
  }

}
