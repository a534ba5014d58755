/*
 * Extends the base loader's lookup, register and reset so that each one is also passed to delegate
 * when one is set. The base call always runs first.
 */
package com.talnolio.javarebel;

/**
 * Forwards lookups, registrations and resets to an optional delegate
 * in addition to handling them itself.
 */
public final class DelegatingClassLoader extends BaseClassLoader
    implements ReloadTarget {

  protected ReloadTarget delegate;

  public final AnnotationVisitor lookup(String node, boolean reloadable) {
    AnnotationVisitor result = super.lookup(node, reloadable);
    // The delegate's result is stored on the base result, which must be a LoadedClass or the cast
    // throws.
    if (this.delegate != null) {
      ((LoadedClass)result).delegated = this.delegate.lookup(node, reloadable);
    }
    return result;
  }

  public final void register(Attribute attr) {
    super.register(attr);
    if (this.delegate != null) {
      this.delegate.register(attr);
    }
  }

  public final void reset() {
    super.reset();
    if (this.delegate != null) {
      this.delegate.reset();
    }
  }

}
