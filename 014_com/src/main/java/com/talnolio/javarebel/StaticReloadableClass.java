/*
 * A rewriter preset as changed, with field initialization disabled and the given superReload; it
 * always reports itself as inner.
 */
package com.talnolio.javarebel;

public class StaticReloadableClass extends ReloadableClassRewriter {


  public StaticReloadableClass(ClassVisitor cv, String className, String origName, ClassLoader classLoader, boolean superReload) {
    super(cv, className, origName, classLoader, false);
    this.markChanged();
    this.markFieldInitDisabled();
    this.setSuperReload(superReload);
  }

  @Override
  public boolean isInner() {
    return true;
  }

}
