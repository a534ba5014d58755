package com.talnolio.javarebel;

/**
 * Wraps every class builder in a ResourceBundleTarget.
 */
final class WrappingTransformer implements TransformerFactory {
  @Override
  public ClassBuilder wrap(ClassBuilder classBuilder) {
    return new ResourceBundleTarget(classBuilder);
  }
}
