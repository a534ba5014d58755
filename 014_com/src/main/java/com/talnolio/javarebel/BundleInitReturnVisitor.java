package com.talnolio.javarebel;

/**
 * Generates a {@link BundleReloader} attach call before each return of ListResourceBundle#<init>().
 */
class BundleInitReturnVisitor extends DelegatingMethodVisitor implements Opcodes {

  public BundleInitReturnVisitor(MethodVisitor mv) {
    super(mv);
  }

  @Override
  public void visitInsn(int opcode) {
    // Only plain RETURN matches, so attach runs at each normal constructor exit; a constructor
    // that throws never reaches it.
    if (opcode == RETURN) {
      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleReloader.class),
        "attach", "(Ljava/util/ListResourceBundle;)V", false);
    }
    super.visitInsn(opcode);
  }

}
