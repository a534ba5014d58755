/*
 * Replaces the bodies of convertForCast and convertForInstanceOf, emitted through the cv field,
 * and passes every other method on through the superclass. When the trigger flag is set or the
 * reload generation exceeds 0, each body loads both arguments and hands them to CastForwarding;
 * otherwise it returns argument 0 unchanged.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ReloadSupport;

public class CastRewriter
  extends DelegatingClassVisitor
{
  public CastRewriter(ClassVisitor cv)
  {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    if (name.equals("convertForCast")) {
      MethodVisitor mw = this.cv.visitMethod(access, name, desc, signature, exceptions);
      mw.visitCode();

      Label line = new Label();
      mw.visitLabel(line);
      mw.visitJumpInsn(1, line);
      boolean isXrebel = (RebelFlags.isTriggerReload()) || (ReloadSupport.getReloadGeneration() > 0);
      mw.visitVarInsn(Opcodes.ALOAD, 0);
      // Argument 1 is loaded only for the forwarding call, so the plain body ignores it.
      if (isXrebel) {
        mw.visitVarInsn(Opcodes.ALOAD, 1);
        CastForwarding.emitConvertForCastInternal(mw);
      }
      mw.visitInsn(Opcodes.ARETURN);

      mw.visitMaxs(2, 2);
      mw.visitEnd();
      // Returning null keeps the method's original instructions from reaching any visitor.
      return null;
    }
    if (name.equals("convertForInstanceOf")) {
      MethodVisitor mw = this.cv.visitMethod(access, name, desc, signature, exceptions);
      mw.visitCode();
      boolean isXrebel = (RebelFlags.isTriggerReload()) || (ReloadSupport.getReloadGeneration() > 0);
      mw.visitVarInsn(Opcodes.ALOAD, 0);
      if (isXrebel) {
        mw.visitVarInsn(Opcodes.ALOAD, 1);
        CastForwarding.emitConvertForInstanceOfInternal(mw);
      }
      mw.visitInsn(Opcodes.ARETURN);

      mw.visitMaxs(2, 2);
      mw.visitEnd();
      return null;
    }
    return super.visitMethod(access, name, desc, signature, exceptions);
  }
}
