package com.talnolio.javarebel;

import com.talnolio.jrebelbase.reflection.FieldAccess2;

interface ReflectionVisitor {
  /**
   * Callback given a FieldAccess2 and an object. It may throw any Exception.
   */
  void apply(FieldAccess2 fa, Object object) throws Exception;
}
