/*
 * Describes a type through a loaded Class and builds new wrappers for its superclass and
 * interfaces on each call.
 */
package com.talnolio.javarebel;

class ReflectTypeInfo extends TypeInfo {

  Class<?> clazz;

  ReflectTypeInfo(Class<?> clazz) {
    this.clazz = clazz;
  }

  @Override
  TypeInfo getSuperType() {
    Class<?> c = clazz.getSuperclass();
    // getSuperclass is null for Object and for interfaces, which ends superclass walks.
    if (c != null) {
      return new ReflectTypeInfo(c);
    }
    return null;
  }

  @Override
  boolean isInterface() {
    return clazz.isInterface();
  }

  @Override
  TypeInfo[] getInterfaces() {
    Class[] ifaces = clazz.getInterfaces();
    TypeInfo[] result = new TypeInfo[ifaces.length];
    for (int i = 0; i < result.length; i++) {
      result[i] = new ReflectTypeInfo(ifaces[i]);
    }
    return result;
  }

  @Override
  String getName() {
    return clazz.getName();
  }

  @Override
  boolean isAssignableFrom(TypeInfo type) {
    // Two reflected types are compared with Class.isAssignableFrom; a mix with bytecode views
    // falls back to the name-based checks in TypeInfo.
    if (type instanceof ReflectTypeInfo) {
      return clazz.isAssignableFrom(((ReflectTypeInfo) type).clazz);
    }
    return super.isAssignableFrom(type);
  }

}
