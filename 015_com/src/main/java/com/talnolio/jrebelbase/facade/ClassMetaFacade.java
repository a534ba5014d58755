/*
 * Returns the ClassMeta for a class by delegating to ClassMeta.forClass.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.jrebelbase.ClassMeta;

public class ClassMetaFacade {
  public static ClassMeta getMeta(Class<?> original) {
    return ClassMeta.forClass(original);
  }
}
