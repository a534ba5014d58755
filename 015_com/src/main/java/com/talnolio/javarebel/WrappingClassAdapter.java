/*
 * Wraps each method visitor returned downstream in an ArrayMethodAdapter, unless the method has
 * special access, has the 1024 access bit, or the options are flagged. All adapters of one class
 * share a single resolver built on the given loader.
 */
package com.talnolio.javarebel;

public final class WrappingClassAdapter extends ForwardingClassBuilder {
  private final String className;
  private final LoaderClassResolver resolver;
  private final ClassLoader loader;
  private final ClassContext options;

  public WrappingClassAdapter(ClassVisitor cv, String className, ClassLoader loader, ClassContext options) {
    super(cv);
    this.className = className;
    this.loader = loader;
    this.options = options;
    this.resolver = new LoaderClassResolver(loader);
  }


  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor m = super.visitMethod(access, name, desc, signature, exceptions);
    // A null visitor means downstream dropped the method, so there is nothing to wrap.
    if (m == null) {
      return null;
    }
    else if (!BitUtil.isSpecialAccess(access) && !AccessFlags.hasFlag(access, 1024) && !options.isFlagged()) {
      return new ArrayMethodAdapter(m, className, access, name, desc, resolver, loader, options);
    }
    return m;
  }
}
