/*
 * Inserts BundleReloader.attach(this) before every void RETURN in a constructor, so the bundle is
 * attached only after the constructor body has run; exits by throwing are not hooked.
 */
package com.talnolio.javarebel;

/**
 * Generates a {@link BundleReloader} attach call before each return of PropertyResourceBundle#<init>().
 */
class PropertiesInitReturnVisitor extends DelegatingMethodVisitor implements Opcodes {

  public PropertiesInitReturnVisitor(MethodVisitor mv) {
    super(mv);
  }

  @Override
  public void visitInsn(int opcode) {
    if (opcode == RETURN) {
      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleReloader.class),
        "attach", "(Ljava/util/PropertyResourceBundle;)V", false);
    }
    super.visitInsn(opcode);
  }

}
