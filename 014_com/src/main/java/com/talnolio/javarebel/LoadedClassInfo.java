/*
 * Describes a class from the header of its class file instead of from a loaded Class. The
 * constructor copies the access flags, superclass name and interface names from the reader.
 * Supertypes are resolved only when asked for: each slash name is turned into a dotted name and
 * looked up through the owning writer's getTypeInfo cache.
 */
package com.talnolio.javarebel;

class LoadedClassInfo extends ClassInfo3 {
  private ClassLoader loader;
  int accessFlags;
  String superName;
  String[] interfaceNames;
  String name;
  
  final SuperClassResolvingWriter owner;
  
  public LoadedClassInfo(SuperClassResolvingWriter owner, ClassReader classReader, String className, ClassLoader loader) {
    this.owner = owner;
    this.loader = loader;
    this.name = className;
    this.superName = classReader.getSuperName();
    this.interfaceNames = classReader.getInterfaces();
    this.accessFlags = classReader.getAccess();
  }

  @Override
  String getName() {
    return name;
  }

  int getAccessFlags() {
    return accessFlags;
  }


  @Override
  ClassInfo3 getSuperclass() {
    // A class file with no superclass entry gives a null name, and that null is returned as is.
    if (superName == null) {
      return null;
    }

    return owner.getTypeInfo(superName.replace('/', '.'), loader);
  }

  @Override
  ClassInfo3[] getInterfaces() {
    if (interfaceNames == null) {
      return new ClassInfo3[0];
    }

    ClassInfo3[] ciInterfaces = new ClassInfo3[interfaceNames.length];

    for (int i = 0; i < ciInterfaces.length; i++) {
      ciInterfaces[i] = owner.getTypeInfo(interfaceNames[i].replace('/', '.'), loader);
    }

    return ciInterfaces;
  }

  @Override
  boolean isInterface() {
    return (getAccessFlags() & Opcodes.ACC_INTERFACE) != 0;
  }
}
