package com.talnolio.javarebel;

/* Puts our bundle visitor into every newBundle method of the visited class. */
public class NewBundleClassVisitor extends ClassAdapter implements Opcodes {

  public NewBundleClassVisitor(final ClassVisitor cv) {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(final int access, final String name,
      final String desc, final String signature, final String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

    // Matched by name only, so every newBundle overload gets the visitor whatever its descriptor.
    if (name.equals("newBundle")) {
      return new BundleMethodVisitor(mv);
    } else {
      return mv;
    }
  }

}
