package com.talnolio.javarebel;

class TransformerWrapper implements ClassBuilder {

  private final ClassLoaderState state;
  
  TransformerWrapper(ClassLoaderState state) {
    this.state = state;
  }

  /**
   * Adds only the class loader context around the given visitor, with no instrumentation.
   */
  public ClassVisitorInput build(ClassVisitorInput visitor) {
    return new ContextualVisitor(visitor, state);
  }

}
