/*
 * Class visitor that passes every method through unchanged, except loadBundle with the matching
 * signature, whose visitor is wrapped in LoadBundleMethodAdapter.
 */
package com.talnolio.javarebel;

public class LoadBundleAdapter extends ClassAdapter implements Opcodes {
  public LoadBundleAdapter(ClassVisitor cv) {
    super(cv);
  }

  public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature, final String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    // Both the name and the full descriptor must match, so an overload of loadBundle taking other
    // arguments is left alone.
    if (name.equals("loadBundle") && "(Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/util/Locale;)Ljava/lang/Object;".equals(desc)) {
      return new LoadBundleMethodAdapter(mv);
    } else {
      return mv;
    }
  }

  static Class loaderClass;
}
