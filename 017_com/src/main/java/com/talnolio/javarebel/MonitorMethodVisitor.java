package com.talnolio.javarebel;

/**
 * Brackets every method body with ReentryScope.enter and ReentryScope.exit. Labels are per instance, so each
 * instance must visit only one method.
 */
public class MonitorMethodVisitor extends MethodAdapter implements Opcodes {

	private Label start = new Label();
	private Label handler = new Label();
	
  public MonitorMethodVisitor(MethodVisitor parent) {
    super(parent);
  }

  public void visitCode() {
    super.visitCode();

    // 184 = INVOKESTATIC
    mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ReentryScope.class), "enter", "()V", false);
    mv.visitLabel(start);
    
  }

  /**
   * Exit is emitted before every return opcode, so normal paths leave the monitor once.
   */
  public void visitInsn(int opcode) {
    // IRETURN .. RETURN
    if (opcode >= IRETURN && opcode <= RETURN) {
        mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ReentryScope.class), "exit", "()V", false);
    }
    super.visitInsn(opcode);
  }

  /**
   * The handler is emitted after all body code so its range from start to handler covers the whole
   * body. A null type catches any throwable, calls exit and rethrows.
   */
  public void visitMaxs(int maxStack, int maxLocals) {
  	mv.visitLabel(handler);
    mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ReentryScope.class), "exit", "()V", false);
    // 191 = ATHROW
    mv.visitInsn(ATHROW);
    
    mv.visitTryCatchBlock(start, handler, handler, null);
    
    super.visitMaxs(maxStack, maxLocals);
  }

}
