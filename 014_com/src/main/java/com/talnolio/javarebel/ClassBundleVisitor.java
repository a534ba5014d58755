package com.talnolio.javarebel;

/* Weaves BundleMethodVisitor2 into .classes to hook every access to it. */
public class ClassBundleVisitor extends ClassAdapter implements Opcodes {

  public ClassBundleVisitor(final ClassVisitor cv) {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(final int access, final String name, final String desc,
      final String signature, final String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (!name.startsWith("<")) { // don't weave into initializers
      return new BundleMethodVisitor2(mv);
    } else if ("<init>".equals(name)) {
      return new BundleInitReturnVisitor(mv);
    }
    return mv;
  }

}
