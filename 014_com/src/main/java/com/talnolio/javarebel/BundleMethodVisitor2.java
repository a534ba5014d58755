package com.talnolio.javarebel;

/**
 * Method visitor for ListResourceBundle subclasses - generates hooks in methods to monitor
 * for changes on accessor methods.
 */
class BundleMethodVisitor2 extends DelegatingMethodVisitor implements Opcodes {

  public BundleMethodVisitor2(MethodVisitor mv) {
    super(mv);
  }

  @Override
  public void visitCode() {
    super.visitCode();

    // Inserted at method entry, ahead of all original code, so every call first passes this bundle
    // to checkAndReload.
    mv.visitVarInsn(ALOAD, 0);
    mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleReloader.class),
      "checkAndReload", "(Ljava/util/ListResourceBundle;)V", false);
  }

}
