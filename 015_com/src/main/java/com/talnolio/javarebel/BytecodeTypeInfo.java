/*
 * Describes a type from its parsed class-file data instead of a loaded Class, taking the super
 * name, interface names and access flags from the reader once, at construction. Related types are
 * resolved lazily through the owning writer's getTypeInfo, which caches them, after internal slash
 * names are turned into dotted names.
 */
package com.talnolio.javarebel;

class BytecodeTypeInfo extends TypeInfo {

  final CommonSuperClassWriter owner;
  
  private ClassLoader loader;
  String name;
  int access;
  String superName;
  
  String[] interfaceNames;

  public BytecodeTypeInfo(CommonSuperClassWriter owner, ClassFileReader classReader, String type, ClassLoader loader) {
    super();
    this.owner = owner;
    this.loader = loader;
    name = type;
    superName = classReader.getSuperName();
    interfaceNames = classReader.getInterfaceNames();
    access = classReader.getAccess();
  }

  @Override
  String getName() {
    return name;
  }

  int getAccess() {
    return access;
  }

  @Override
  TypeInfo getSuperType() {
    // A null super name means there is no superclass, which ends the superclass walks in TypeInfo.
    if (superName == null) {
      return null;
    }
    return owner.getTypeInfo(superName.replace('/', '.'), loader);
  }

  @Override
  TypeInfo[] getInterfaces() {
    // Null interface names give an empty array, so callers can loop over the result without a null
    // check.
    if (interfaceNames == null) {
      return new TypeInfo[0];
    }
    TypeInfo[] result = new TypeInfo[interfaceNames.length];
    for (int i = 0; i < result.length; i++) {
      result[i] = owner.getTypeInfo(interfaceNames[i].replace('/', '.'), loader);
    }
    return result;
  }

  @Override
  boolean isInterface() {
    return (getAccess() & Opcodes.ACC_INTERFACE) != 0;
  }

}
