/*
 * Each transform call wraps the downstream visitor in a new WrappingClassVisitor.
 */
package com.talnolio.javarebel;

class WrappingTransformer implements ClassTransformer {

  public ClassVisitor transform(final ClassVisitor cv) {
    return new WrappingClassVisitor(cv);
  }
  
}
