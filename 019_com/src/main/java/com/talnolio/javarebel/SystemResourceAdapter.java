/*
 * Emits code that checks local 0 against "javax/crypto/Cipher.class" and, on a match, stores
 * "javax/crypto/SecretKey.class" in local 0 instead.
 */
package com.talnolio.javarebel;

class SystemResourceAdapter extends InstructionHookAdapter {
  final ConstructorClass outer;

  SystemResourceAdapter(ConstructorClass outerClass, MethodVisitor mw) {
    super(mw);
    this.outer = outerClass;
  }

  protected void afterVisitCode() {
    // The superclass hook runs first, so its instructions come before the name check.
    super.afterVisitCode();
    // a request for the Cipher class resource is answered with the SecretKey one
    Label nextIf = new Label();
    visitLdcInsn("javax/crypto/Cipher.class");
    visitVarInsn(Opcodes.ALOAD, 0);
    // equals is called on the literal, so a null local 0 gives false rather than an exception.
    visitMethodInsn(Opcodes.INVOKEVIRTUAL, RuntimeNames.OBJECT_OWNER, "equals", "(" + RuntimeNames.OBJECT_DESC + ")Z");
    visitJumpInsn(Opcodes.IFEQ, nextIf);
    visitLdcInsn("javax/crypto/SecretKey.class");
    visitVarInsn(Opcodes.ASTORE, 0);
    visitLabel(nextIf);
  }

}
