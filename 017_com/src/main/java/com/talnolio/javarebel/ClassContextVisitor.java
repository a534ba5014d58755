/*
 * Method visitor that leaves each call to a method named getClassContext in place and follows it
 * with a call to BytecodeHelper2.emitPremainCheck, which receives label l0. It then adds an
 * INVOKESTATIC of ReflectionHelper3.securityManagerClassContext, which maps the returned Class
 * array to another Class array. Label l0 is placed right after that inserted call.
 */
package com.talnolio.javarebel;

class ClassContextVisitor extends MethodAdapter {

  public ClassContextVisitor(MethodVisitor parent) {
    super(parent);    
  }

  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
    super.visitMethodInsn(opcode, owner, name, desc, isInterface);
    if ("getClassContext".equals(name)) {
      Label l0 = new Label();
      BytecodeHelper2.emitPremainCheck(mv, l0);
      // 184 = INVOKESTATIC
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ReflectionHelper3.class), "securityManagerClassContext", "([Ljava/lang/Class;)[Ljava/lang/Class;", false);
      mv.visitLabel(l0);
    }
  }

}
