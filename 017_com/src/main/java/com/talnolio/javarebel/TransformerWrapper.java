/*
 * A ClassVisitorBuilder that only wraps the given visitor in a ContextualVisitor bound to the
 * stored ClassLoaderState.
 */
package com.talnolio.javarebel;

class TransformerWrapper implements ClassVisitorBuilder {

  private final ClassLoaderState state;
  
  TransformerWrapper(ClassLoaderState state) {
    this.state = state;
  }

  public ClassVisitor build(ClassVisitor visitor) {
    return new ContextualVisitor(visitor, state);
  }

}
