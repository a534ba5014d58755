/*
 * Answers hierarchy queries for an already loaded Class by asking the Class itself, wrapping each
 * related class in a new ReflectedType.
 */
package com.talnolio.javarebel;

class ReflectedType extends HierarchyType {
  
  Class clazz;
  
  ReflectedType(Class clazz) {
    this.clazz = clazz;
  }

  HierarchyType getSuperType() {
    Class superType = clazz.getSuperclass();
    return superType != null ? new ReflectedType(superType) : null;
  }

  boolean isInterface() {
    return clazz.isInterface();
  }

  HierarchyType[] getInterfaces() {
    Class[] interfaces = clazz.getInterfaces();
    HierarchyType[] rt = new HierarchyType[interfaces.length];
    for (int i=0; i<rt.length; i++) {
      rt[i] = new ReflectedType(interfaces[i]);
    }
    return rt;
  }

  String getName() {
    return clazz.getName();
  }

  boolean isAssignableFrom(HierarchyType ht) { 
    // When both sides are loaded classes, the JVM's own check is exact; mixed cases fall back to
    // the name-based walk.
    if (ht instanceof ReflectedType) {
      return this.clazz.isAssignableFrom(((ReflectedType)ht).clazz);
    }
    else {
      return super.isAssignableFrom(ht);
    }
  }
  
}
