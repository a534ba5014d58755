/*
 * Creates the meta object factory for a class by delegating to MetaObjectFactory.of.
 */
package com.talnolio.javarebel;

public class MetaFactory {
  
  public static MetaObjectFactory newMeta(Class<?> cls) {
    return MetaObjectFactory.of(cls);
  }
}
