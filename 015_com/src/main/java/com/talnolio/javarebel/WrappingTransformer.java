/*
 * Supplies a factory that wraps any given class visitor in ResourceBundleTarget.
 */
package com.talnolio.javarebel;

final class WrappingTransformer implements TransformerFactory {
  @Override
  public ClassVisitor wrap(ClassVisitor classBuilder) {
    return new ResourceBundleTarget(classBuilder);
  }
}
