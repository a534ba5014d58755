/*
 * Chains a method filter, then modifier fixing, then the next visitor.
 */
package com.talnolio.javarebel;

final class CachedClassProcessorFactory implements ClassVisitorBuilder {

  public ClassVisitor build(ClassVisitor next) {
    return new MethodFilterClassAdapter(new ModifierFixingClassAdapter(next));
  }
}
