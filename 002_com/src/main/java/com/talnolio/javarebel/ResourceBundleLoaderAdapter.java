/*
 * Wraps only methods named loadPropertyResourceBundle in a ModuleBundleCtorAdapter, so their
 * PropertyResourceBundle construction runs with a bundle context set; all other methods pass
 * through unchanged.
 */
package com.talnolio.javarebel;

public class ResourceBundleLoaderAdapter extends DelegatingClassVisitor implements Opcodes {

  public ResourceBundleLoaderAdapter(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

    if (name.equals("loadPropertyResourceBundle")) {
      return new ModuleBundleCtorAdapter(mv);
    } else {
      return mv;
    }
  }

}
