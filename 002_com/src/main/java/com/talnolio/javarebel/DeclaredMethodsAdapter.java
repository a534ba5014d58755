/*
 * In privateGetDeclaredMethods, right after each call named getDeclaredMethods0, filters the
 * returned value through the method filter. The filter runs only when int argument 1 is non-zero.
 */
package com.talnolio.javarebel;

class DeclaredMethodsAdapter extends ReturnOpcodeAdapter {
  final ReflectionClassAdapter owner;
  
  DeclaredMethodsAdapter(ReflectionClassAdapter owner, MethodVisitor mw) {
    super(mw);
    this.owner = owner;
  }
  
  @Override
  public void visitMethodInsn(int opcode, String cl, String name, String desc, boolean itf)  {
    super.visitMethodInsn(opcode, cl, name, desc, itf);
    if (name.equals("getDeclaredMethods0")) {
      Label l = new Label();
      mv.visitVarInsn(Opcodes.ILOAD, 1);
      // When int local 1 is zero, IFEQ skips the filter and the call's result stays on the stack
      // unchanged.
      mv.visitJumpInsn(Opcodes.IFEQ, l);
      MemberFilterForwarding.emitFilterMethods(mv);
      mv.visitLabel(l);
    }
  }
}
