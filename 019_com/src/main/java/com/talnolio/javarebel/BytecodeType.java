/*
 * Describes a class from its class-file header instead of a loaded Class. The constructor copies
 * the name, access flags and supertype names from the reader. Supertypes become TypeInfo objects
 * only on request, through the shared resolver with the stored loader.
 */
package com.talnolio.javarebel;

class BytecodeType extends TypeInfo {

  final TypeResolver resolver;
  String name;
  int access;
  String superName;
  String[] interfaces;
  private ClassLoader loader;

  public BytecodeType(TypeResolver resolver, ClassFileReader cfr, String name, ClassLoader loader) {
    this.resolver = resolver;
    this.loader = loader;
    this.name = name;
    this.superName = cfr.getSuperName();
    this.interfaces = cfr.getInterfaces();
    this.access = cfr.getAccess();
  }

  @Override
  String getName() {
    return name;
  }

  int getAccess() {
    return access;
  }

  @Override
  TypeInfo getSuperclass() {
    if (superName == null) {
      return null;
    }
    // Header names are slash-separated, so "java/lang/Object" is resolved as "java.lang.Object".
    return resolver.resolve(superName.replace('/', '.'), loader);
  }

  @Override
  TypeInfo[] getInterfaces() {
    // A header with no interface list yields an empty array, not null.
    if (interfaces == null) {
      return new TypeInfo[0];
    }
    TypeInfo[] res = new TypeInfo[interfaces.length];
    for (int ii  = 0; ii < res.length; ii++) {
      res[ii] = resolver.resolve(interfaces[ii].replace('/', '.'), loader);
    }
    return res;
  }

  @Override
  boolean isInterface() {
    // 0x200 is ACC_INTERFACE
    return (getAccess() & 0x200) != 0;
  }

}
