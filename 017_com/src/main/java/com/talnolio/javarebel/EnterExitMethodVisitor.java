/*
 * Calls ReentryScope.enter at the start of each visited method body and ReentryScope.exit before
 * every return and on any exception, so enter and exit calls stay paired.
 */
package com.talnolio.javarebel;

class EnterExitMethodVisitor extends MethodAdapter implements Opcodes {
  
  private Label startLabel = new Label();
  private Label handlerLabel = new Label();

  /**
   * ReentryScope's class, taken from an empty array's component type on first use and then cached.
   */
  static Class agentClass;

  public EnterExitMethodVisitor(MethodVisitor mv) {
    super(mv);
  }
  
  @Override
  public void visitCode() {
    super.visitCode();
    mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(agentClass != null ? agentClass : (agentClass = new ReentryScope[0].getClass().getComponentType())), "enter", "()V", false);
    mv.visitLabel(startLabel);
  }
  
  @Override
  public void visitInsn(int opcode) {
    // IRETURN .. RETURN
    if (opcode >= IRETURN && opcode <= RETURN) {
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(agentClass != null ? agentClass : (agentClass = new ReentryScope[0].getClass().getComponentType())), "exit", "()V", false);
    }
    super.visitInsn(opcode);
  }
  
  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // exit on error
    mv.visitLabel(handlerLabel);
    // The handler sits after the body, outside the range it guards, so its own exit call and the
    // ATHROW that rethrows the caught exception aren't caught again. A null type catches every
    // throwable.
    mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(agentClass != null ? agentClass : (agentClass = new ReentryScope[0].getClass().getComponentType())), "exit", "()V", false);
    mv.visitInsn(ATHROW);

    // add try-catch
    mv.visitTryCatchBlock(startLabel, handlerLabel, handlerLabel, null);
    super.visitMaxs(maxStack, maxLocals);
  }
  
}
