/*
 * Describes a class from its raw class-file header without loading it. The constructor copies the
 * name, access flags, superclass and interfaces from the reader. The supertype getters resolve
 * those internal names lazily through the owning writer's cache, passing along the loader that
 * supplied these bytes.
 */
package com.talnolio.javarebel;

class BytecodeType extends TypeNode {

  final ClassHierarchyWriter owner;
  String name;
  int access;
  String superName;
  String[] interfaces;
  private ClassLoader loader;

  public BytecodeType(ClassHierarchyWriter owner, ClassFileReader bytecodeReader, String className, ClassLoader loader) {
    this.owner = owner;
    this.loader = loader;
    this.name = className;
    this.superName = bytecodeReader.getSuperName();
    this.interfaces = bytecodeReader.getInterfaces();
    this.access = bytecodeReader.getAccess();
  }

  @Override
  String getName() {
    return name;
  }

  int getAccess() {
    return access;
  }

  @Override
  TypeNode getSuperType() {
    // A null superclass name ends the chain. Slashes become dots because the owner's cache is
    // keyed by dotted names.
    return superName == null ? null : owner.lookupType(superName.replace('/', '.'), loader);
  }

  @Override
  TypeNode[] getInterfaces() {
    if (interfaces == null) {
      return new TypeNode[0];
    }
    TypeNode[] nodes = new TypeNode[interfaces.length];
    for (int i = 0; i < nodes.length; i++) {
      // Resolve through the loader that provided this type
      nodes[i] = owner.lookupType(interfaces[i].replace('/','.'), loader);
    }
    return nodes;
  }

  @Override
  boolean isInterface() {
    return (getAccess() & Opcodes.ACC_INTERFACE) != 0;
  }
}
