/*
 * Replaces the bodies of getCurrentVersion (only with OriginForwarding's descriptor),
 * getFieldOrigin and fixClass, each starting with a line-number entry of 1, and passes all other
 * methods on. The body form is fixed at rewrite time by the trigger flag or a reload generation
 * above 0. In that case OriginForwarding emits the work; otherwise each method simply returns one
 * of its arguments.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ReloadSupport;

public class ReloadCallRewriter
  extends DelegatingClassVisitor
{
  public ReloadCallRewriter(ClassVisitor cv)
  {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    if ((name.equals("getCurrentVersion")) && (desc.equals(OriginForwarding.getCurrentVersionDesc))) {
      MethodVisitor mw = this.delegate.visitMethod(access, name, desc, signature, exceptions);
      mw.visitCode();

      Label line = new Label();
      mw.visitLabel(line);
      mw.visitLineNumber(1, line);
      boolean isXrebel = (RebelFlags.isTriggerReload()) || (ReloadSupport.getReloadGeneration() > 0);
      mw.visitVarInsn(Opcodes.ALOAD, 0);
      // Without forwarding, argument 0 is returned as it is.
      if (isXrebel) {
        OriginForwarding.emitGetCurrentVersionInternal(mw);
      }
      mw.visitInsn(Opcodes.ARETURN);

      mw.visitMaxs(2, 2);
      mw.visitEnd();
      return null;
    }
    if (name.equals("getFieldOrigin")) {
      MethodVisitor mw = this.delegate.visitMethod(access, name, desc, signature, exceptions);
      mw.visitCode();

      Label line = new Label();
      mw.visitLabel(line);
      mw.visitLineNumber(1, line);
      boolean isXrebel = (RebelFlags.isTriggerReload()) || (ReloadSupport.getReloadGeneration() > 0);
      mw.visitVarInsn(Opcodes.ALOAD, 0);
      // Only the forwarding path loads argument 1; otherwise argument 0 is returned.
      if (isXrebel) {
        mw.visitVarInsn(Opcodes.ALOAD, 1);
        OriginForwarding.emitGetFieldOriginInternal(mw);
      }
      mw.visitInsn(Opcodes.ARETURN);

      mw.visitMaxs(2, 2);
      mw.visitEnd();
      return null;
    }
    if (name.equals("fixClass")) {
      MethodVisitor mw = this.delegate.visitMethod(access, name, desc, signature, exceptions);
      mw.visitCode();

      Label line = new Label();
      mw.visitLabel(line);
      mw.visitLineNumber(1, line);
      boolean isXrebel = (RebelFlags.isTriggerReload()) || (ReloadSupport.getReloadGeneration() > 0);
      // Unlike the other two, fixClass returns argument 1 when not forwarding, and loads argument
      // 0 only for the forwarding call.
      if (isXrebel) {
        mw.visitVarInsn(Opcodes.ALOAD, 0);
        mw.visitVarInsn(Opcodes.ALOAD, 1);
        OriginForwarding.emitFixClassInternal(mw);
      } else {
        mw.visitVarInsn(Opcodes.ALOAD, 1);
      }
      mw.visitInsn(Opcodes.ARETURN);

      mw.visitMaxs(2, 2);
      mw.visitEnd();
      return null;
    }
    return super.visitMethod(access, name, desc, signature, exceptions);
  }
}
