/*
 * Method visitor that lets helper rewrites replace jumps, method calls and field accesses. It
 * gives LdcMethodGenerator.emitRedirect a chance to emit code before every type instruction, calls
 * rewriteCheckCast before each athrow, and raises the declared max stack to cover what the
 * rewrites add. The constructor taking an ExtendedClassVisitor uses it both as hooks and as the
 * HookContext. The constructor taking only a HookContext leaves hooks null, which turns off jump
 * and field rewriting but keeps method-call rewriting.
 */
package com.talnolio.javarebel;

public class HookingMethodVisitor extends ReturnOpcodeAdapter
{
  protected final ExtendedClassVisitor hooks;
  private final HookContext replacer;

  /**
   * Extra operand-stack slots required by any rewrite performed in this method, starting at zero.
   */
  private int extraStack = 0;

  private HookingMethodVisitor(MethodVisitor mv, ExtendedClassVisitor hooks, HookContext replacer)
  {
    super(mv);
    this.hooks = hooks;
    this.replacer = replacer;
  }

  public HookingMethodVisitor(MethodVisitor mv, ExtendedClassVisitor hooks)
  {
    this(mv, hooks, hooks);
  }

  public HookingMethodVisitor(MethodVisitor mv, HookContext replacer)
  {
    this(mv, null, replacer);
  }

  @Override
  public void visitJumpInsn(int opAsInt, Label label)
  {
    // A true result means the helper has already emitted replacement code, so the original jump is
    // dropped; otherwise it passes through unchanged.
    if (hooks == null || !BytecodeHelper.rewriteReferenceCompare(mv, opAsInt, label))
    {
      super.visitJumpInsn(opAsInt, label);
    }
  }

  @Override
  public void visitMethodInsn(int opAsInt, String owner, String name, String descriptor, boolean isInterface)
  {
    // Same contract as for jumps, but gated on the HookContext, so this still runs when hooks is
    // null.
    if (replacer == null || !BytecodeHelper.rewriteFieldOrMethod(mv, opAsInt, owner, name, descriptor, replacer))
    {
      super.visitMethodInsn(opAsInt, owner, name, descriptor, isInterface);
    }
    else
    {
      // Only ever grows, up to 2, and is added to the maximum stack passed through visitMaxs.
      extraStack = Math.max(extraStack, 2);
    }
  }

  @Override
  public void visitFieldInsn(int opAsInt, String owner, String name, String descriptor)
  {
    // Field rewriting goes through the reloader obtained from hooks, which is why it needs hooks
    // and not just a HookContext.
    if (hooks == null || !hooks.getReloader().rewriteInsn(mv, opAsInt, owner, name, descriptor))
    {
      super.visitFieldInsn(opAsInt, owner, name, descriptor);
    }
    else
    {
      // Same two-slot reservation as for rewritten method calls.
      extraStack = Math.max(extraStack, 2);
    }
  }

  @Override
  public void visitTypeInsn(int opAsInt, String type)
  {
    // Runs before the type instruction is passed on, and receives hooks even when it is null.
    LdcMethodGenerator.emitRedirect(mv, opAsInt, type, hooks);
    super.visitTypeInsn(opAsInt, type);
  }

  @Override
  public void visitInsn(int opAsInt)
  {
    // 191 = athrow
    if (opAsInt == 191)
    {
      // Whatever this emits sits directly ahead of the athrow, which is still passed on
      // afterwards.
      BytecodeHelper.rewriteCheckCast(mv);
    }

    super.visitInsn(opAsInt);
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals)
  {
    // reserve the extra stack slots needed by rewritten instructions
    super.visitMaxs(maxStack + extraStack, maxLocals);
  }

}
