/*
 * Rewrites a method body, treating the first <init> call not paired with a NEW as the
 * constructor's own chained call. If that call targets RuntimeNames.BASE_CLASS, it is redirected
 * to the base class the config selects. Only after that call are field accesses on other classes
 * handed to the field rewriter. Method calls and jumps are offered to the reflection rewriter
 * throughout.
 */
package com.talnolio.javarebel;

public class ReloadMethodVisitor2 extends BaseMethodAdapter {
  private final AbstractClassRewriter config;
  private boolean constructorSeen = false;
  /**
   * Counts NEW instructions whose <init> call is still pending. For example, "new Foo;
   * invokespecial Foo.<init>" raises it to 1 and back to 0 without marking the constructor as
   * seen.
   */
  private int newDepth = 0;

  public ReloadMethodVisitor2(MethodVisitor mv, int access, String name, String desc, AbstractClassRewriter config) {
    super(262144, mv, access, name, desc);
    this.config = config;
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    if (!constructorSeen || owner.equals(config.getClassName())
            || !config.getHelper().rewriteFieldAccess(mv, opcode, owner, name, desc))
      super.visitFieldInsn(opcode,owner,name,desc);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    // 183 is INVOKESPECIAL
    if (opcode == 183 && "<init>".equals(name)) {
      if (newDepth > 0) {
        newDepth--;
      }
      else {
        if(owner.equals(RuntimeNames.BASE_CLASS)) {
          owner = config.alwaysRewrite ? RuntimeNames.ALWAYS_REWRITE_BASE_CLASS : RuntimeNames.DEFAULT_BASE_CLASS;
        }
        constructorSeen = true;
      }
    }
    if (!ReflectionRewriter.rewriteMethodCall(mv, opcode, owner, name, desc, config.getClassName())) {
      super.visitMethodInsn(opcode, owner, name, desc);
    }
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    // 187 is NEW
    if (opcode == 187) {
      newDepth++;
    }
    super.visitTypeInsn(opcode, type);
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    if (!ReflectionRewriter.rewriteReferenceJump(mv, opcode, label)) {
      super.visitJumpInsn(opcode, label);
    }
  }
}
