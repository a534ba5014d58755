/*
 * Routes jump, method-call, field and type instructions through the reflection and field-access
 * rewriters. An instruction passes through unchanged only when no rewrite took it. A rewritten
 * call or field access can need more operand stack, so shift records the extra room and visitMaxs
 * adds it.
 */
package com.talnolio.javarebel;

public class LocalShiftAdapter extends InstructionHookAdapter {

  protected final AbstractClassRewriter config;
  /**
   * Rises to at most 2 however many rewrites happen. For example, maxStack 3 with any rewritten
   * call or field access becomes 5.
   */
  private int shift = 0;

  public LocalShiftAdapter(MethodVisitor mv, AbstractClassRewriter config) {
    super(mv);
    this.config = config;
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    if (config == null || !ReflectionRewriter.rewriteReferenceJump(mv, opcode, label)) {
      super.visitJumpInsn(opcode, label);
    }
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    if (config != null && ReflectionRewriter.rewriteMethodCall(mv, opcode, owner, name, desc, config.getClassName())) {
      shift = Math.max(shift, 2);
    } else {
      super.visitMethodInsn(opcode, owner, name, desc);
    }
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    if (config != null && config.getHelper().rewriteFieldAccess(mv, opcode, owner, name, desc)) {
      shift = Math.max(shift, 2);
    } else {
      super.visitFieldInsn(opcode, owner, name, desc);
    }
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    // Type checks are tried even without a config, and then get a null loader.
    if (!ReflectionRewriter.rewriteTypeCheck(mv, opcode, type, (config != null ? config.getClassLoader() : null))) {
      super.visitTypeInsn(opcode, type);
    }
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    super.visitMaxs(maxStack + shift, maxLocals);
  }

}
