/*
 * Rewrites three helper methods (arrayLoad, arrayStore and arrayLength) as they pass to the
 * delegate: each gets a fresh body and the original is dropped, while every other method passes
 * through unchanged. The body form is fixed at rewrite time. When RebelFlags.isTriggerReload() is
 * set or ReloadSupport reports a reload generation above 0, ArrayForwarding emits the access;
 * otherwise a plain array opcode is used.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ReloadSupport;

public class ArrayOpRewriter
  extends DelegatingClassVisitor
{
  public ArrayOpRewriter(ClassVisitor cv)
  {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    if (name.equals("arrayLoad")) {
      MethodVisitor mw = this.delegate.visitMethod(access, name, desc, signature, exceptions);
      mw.visitCode();
      mw.visitVarInsn(Opcodes.ALOAD, 0);

      mw.visitVarInsn(Opcodes.ILOAD, 1);

      // Argument 0 is the array and local 1 the index. For example, with generation 0 and the
      // trigger flag off, the body is aload 0, iload 1, aaload, areturn.
      if ((RebelFlags.isTriggerReload()) || (ReloadSupport.getReloadGeneration() > 0)) ArrayForwarding.emitArrayOriginalLoad(mw); else {
        mw.visitInsn(Opcodes.AALOAD);
      }
      mw.visitInsn(Opcodes.ARETURN);

      mw.visitMaxs(2, 2);
      mw.visitEnd();
      // Returning null hands no visitor to the method's original instructions, so the delegate's
      // method holds only the instructions written above.
      return null;
    }
    if (name.equals("arrayStore")) {
      MethodVisitor mw = this.delegate.visitMethod(access, name, desc, signature, exceptions);
      mw.visitCode();
      mw.visitVarInsn(Opcodes.ALOAD, 0);

      mw.visitVarInsn(Opcodes.ILOAD, 1);
      mw.visitVarInsn(Opcodes.ALOAD, 2);

      // The stack holds array, index and value in the order AASTORE takes them, and visitMaxs of 3
      // covers all three.
      if ((RebelFlags.isTriggerReload()) || (ReloadSupport.getReloadGeneration() > 0)) ArrayForwarding.emitArrayOriginalStore(mw); else
        mw.visitInsn(Opcodes.AASTORE);
      mw.visitInsn(Opcodes.RETURN);

      mw.visitMaxs(3, 3);
      mw.visitEnd();
      return null;
    }
    if (name.equals("arrayLength")) {
      MethodVisitor mw = this.delegate.visitMethod(access, name, desc, signature, exceptions);
      mw.visitCode();
      mw.visitVarInsn(Opcodes.ALOAD, 0);

      // Only the reload generation is consulted here, not the trigger flag, so with the flag set
      // and generation 0 the length is read from the array exactly as passed.
      if (ReloadSupport.getReloadGeneration() > 0) ArrayForwarding.emitArrayOriginal(mw);
      mw.visitInsn(Opcodes.ARRAYLENGTH);

      mw.visitInsn(Opcodes.IRETURN);
      mw.visitMaxs(1, 1);
      mw.visitEnd();
      return null;
    }
    return super.visitMethod(access, name, desc, signature, exceptions);
  }
}
