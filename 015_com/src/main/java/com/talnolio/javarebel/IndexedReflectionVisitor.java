/*
 * Callback given a FieldAccess2, a target object and an int index.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.reflection.FieldAccess2;

interface IndexedReflectionVisitor {
  void apply(FieldAccess2 fa, Object object, int index) throws Exception;
}
