/*
 * TypeNode built from a parsed class file instead of a loaded Class. The constructor copies the
 * super name, interface names and access flags from the reader. Each hierarchy query turns the
 * slash-form names into dotted names and resolves them through the owning TypeMerger's cache.
 */
package com.talnolio.javarebel;

class BytecodeTypeNode extends TypeNode {

  String name;
  int access;
  String superName;
  String[] interfaceNames;
  private ClassLoader loader;
  final TypeMerger owner;

  public BytecodeTypeNode(TypeMerger owner, ClassReader reader, String name, ClassLoader loader) {
    this.owner = owner;
    this.loader = loader;
    this.name = name;

    this.superName = reader.getSuperName();
    this.interfaceNames = reader.getInterfaces();
    this.access = reader.getAccess();
  }

  String getName() {
    return name;
  }

  int getAccess() {
    return access;
  }

  /**
   * A missing super name means no superclass, which ends upward walks such as
   * TypeNode.extendsType.
   */
  TypeNode getSuperType() {
    if (superName == null) {
      return null;
    }
    return TypeMerger.lookupTypeNode(owner, superName.replace('/', '.'), loader);
  }

  TypeNode[] getInterfaces() {
    if (interfaceNames == null) {
      return new TypeNode[0];
    }
    TypeNode[] nodes = new TypeNode[interfaceNames.length];
    for (int i = 0; i < nodes.length; i++) {
      nodes[i] = TypeMerger.lookupTypeNode(owner, interfaceNames[i].replace('/', '.'), loader);
    }
    return nodes;
  }

  boolean isInterface() {
    // 0x200 is the interface access flag
    return (getAccess() & Opcodes.ACC_INTERFACE) != 0;
  }
}
