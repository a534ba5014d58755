/*
 * Replaces the body of ifAcmp with one that compares its two reference arguments, and passes all
 * other methods on. When the trigger flag is set or the reload generation exceeds 0,
 * ObjectComparisonForwarding emits the comparison; otherwise inline code does it.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ReloadSupport;

public class IfAcmpRewriter
extends DelegatingClassVisitor
{
  public IfAcmpRewriter(ClassVisitor cv)
  {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    if (name.equals("ifAcmp")) {
      MethodVisitor mw = this.delegate.visitMethod(access, name, desc, signature, exceptions);
      mw.visitCode();
      boolean isXrebel = (RebelFlags.isTriggerReload()) || (ReloadSupport.getReloadGeneration() > 0);
      mw.visitVarInsn(Opcodes.ALOAD, 0);

      mw.visitVarInsn(Opcodes.ALOAD, 1);
      if (isXrebel) {
        ObjectComparisonForwarding.emitIfAcmpInternal(mw);
      } else {
        Label fail = new Label();
        // When the references are the same (if_acmpeq), control jumps to fail and 0 is returned;
        // otherwise the code pushes 1 and returns it.
        mw.visitJumpInsn(Opcodes.IF_ACMPEQ, fail);
        mw.visitInsn(Opcodes.ICONST_1);
        mw.visitInsn(Opcodes.IRETURN);
        mw.visitLabel(fail);
        // The label is a branch target reached only by the jump, and it follows an IRETURN, so a
        // frame entry is recorded for it.
        mw.visitFrame(Opcodes.F_SAME, 0, null, 0, null);

        mw.visitInsn(Opcodes.ICONST_0);
      }
      mw.visitInsn(Opcodes.IRETURN);

      mw.visitMaxs(2, 2);
      mw.visitEnd();
      return null;
    }
    return super.visitMethod(access, name, desc, signature, exceptions);
  }
}
