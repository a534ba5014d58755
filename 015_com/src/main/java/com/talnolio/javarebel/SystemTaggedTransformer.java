/*
 * Tags a chain like TaggedTransformer does, and reports through JniBridgeClassVisitor's
 * needsBootRewrite whether transform should return the original bytes.
 */
package com.talnolio.javarebel;

class SystemTaggedTransformer extends TaggedTransformer {
  
  private final JniBridgeClassVisitor delegate;

  public SystemTaggedTransformer(ClassVisitor clsw, String tag, JniBridgeClassVisitor delegate) {
    super(clsw, tag);
    this.delegate = delegate;
  }

  boolean isReloadable() {
    return delegate.needsBootRewrite();
  }
}
