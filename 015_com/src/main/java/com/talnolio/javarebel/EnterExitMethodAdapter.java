/*
 * Wraps a method body so that ActivityGuard.enter runs at its start and ActivityGuard.exit runs
 * before each return instruction and on exceptional exit.
 */
package com.talnolio.javarebel;

class EnterExitMethodAdapter extends MethodAdapter implements Opcodes {

  private Label startLabel = new Label();

  private Label endLabel = new Label();

  public EnterExitMethodAdapter(MethodVisitor emitter) {
    super(emitter);
  }

  @Override
  public void visitCode() {
    super.visitCode();

    // ActivityGuard.enter();
    mv.visitMethodInsn(
        Opcodes.INVOKESTATIC,
        TypeDescriptor.getInternalName(ActivityGuard.class),
        "enter",
        "()V", false);

    // The catch-all range starts after the enter call, so an exception thrown by enter does not
    // run exit.
    mv.visitLabel(startLabel);
  }

  @Override
  public void visitInsn(int opcode) {
    // IRETURN through RETURN covers every return opcode, such as ARETURN; exit is inserted just
    // before the return.
    if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
      // ActivityGuard.exit();
      mv.visitMethodInsn(
          Opcodes.INVOKESTATIC,
          TypeDescriptor.getInternalName(ActivityGuard.class),
          "exit",
          "()V", false);
    }
    super.visitInsn(opcode);
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // Appended after the original code, this handler receives any throwable raised between
    // startLabel and endLabel, calls exit and rethrows the exception still on the stack.
    mv.visitLabel(endLabel);

    // ActivityGuard.exit(); then rethrow the caught exception
    mv.visitMethodInsn(
        Opcodes.INVOKESTATIC,
        TypeDescriptor.getInternalName(ActivityGuard.class),
        "exit",
        "()V", false);

    mv.visitInsn(Opcodes.ATHROW);

    // A null type catches every throwable.
    mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);

    super.visitMaxs(maxStack, maxLocals);
  }

} // class EnterExitMethodAdapter
