/*
 * Adapts a loaded Class to TypeInfo, wrapping its superclass and interfaces in new ReflectedType
 * objects on each call.
 */
package com.talnolio.javarebel;

class ReflectedType extends TypeInfo {

  Class<?> clazz;

  ReflectedType(Class<?> clazz) {
    this.clazz = clazz;
  }

  @Override
  TypeInfo getSuperclass() {
    Class<?> sup = clazz.getSuperclass();
    if (sup != null) {
      return new ReflectedType(sup);
    }
    return null;
  }

  @Override
  boolean isInterface() {
    return clazz.isInterface();
  }

  @Override
  TypeInfo[] getInterfaces() {
    Class<?>[] ifs = clazz.getInterfaces();
    TypeInfo[] res = new TypeInfo[ifs.length];
    for (int i = 0; i < res.length; i++) {
      res[i] = new ReflectedType(ifs[i]);
    }
    return res;
  }

  @Override
  String getName() {
    return clazz.getName();
  }

  @Override
  boolean isAssignableTo(TypeInfo c) {
    // Between two reflected types the JVM answers directly. The result is true when c's class is
    // this class or a subtype of it, which is the same direction as TypeInfo.isAssignableTo.
    if (c instanceof ReflectedType) {
      return clazz.isAssignableFrom(((ReflectedType) c).clazz);
    }
    return super.isAssignableTo(c);
  }

}
