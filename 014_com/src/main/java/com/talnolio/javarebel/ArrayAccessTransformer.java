/*
 * Replaces the bodies of methods named arrayLoad, arrayStore and arrayLength with generated
 * bytecode, and passes every other method through unchanged. The new bodies load an element from
 * the array in local 0, store an element into it, or read its length. The instructions are fixed
 * once, while the class is transformed: when ReloadRegistry.getReloadCount() is above zero,
 * ArrayHooks helpers are written instead of AALOAD and AASTORE, or just before ARRAYLENGTH.
 */
package com.talnolio.javarebel;

public class ArrayAccessTransformer extends ClassAdapter implements Opcodes {

  public ArrayAccessTransformer(ClassWriter cw) {
    super(cw);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {

    if (name.equals("arrayLoad")) {
      MethodVisitor mw = cv.visitMethod(access, name, desc, signature, exceptions);

      mw.visitCode();

      mw.visitVarInsn(ALOAD, 0);
      mw.visitVarInsn(ILOAD, 1);
      if (ReloadRegistry.getReloadCount() > 0) {
        ArrayHooks.emitArrayOriginalLoad(mw);
      } else {
        mw.visitInsn(AALOAD);
      }
      mw.visitInsn(ARETURN);
      mw.visitMaxs(2,2);
      mw.visitEnd();
      // Returning null keeps the incoming body from being visited, so the stub written above is
      // the whole method.
      return null;
    } else if (name.equals("arrayStore")) {
      MethodVisitor mw = cv.visitMethod(access, name, desc, signature, exceptions);

      mw.visitCode();

      mw.visitVarInsn(ALOAD, 0);
      mw.visitVarInsn(ILOAD, 1);
      mw.visitVarInsn(ALOAD, 2);
      if (ReloadRegistry.getReloadCount() > 0) {
        ArrayHooks.emitArrayOriginalStore(mw);
      } else {
        mw.visitInsn(AASTORE);
      }
      mw.visitInsn(RETURN);
      mw.visitMaxs(3,3);
      mw.visitEnd();
      return null;
    } else if (name.equals("arrayLength")) {
      MethodVisitor mw = cv.visitMethod(access, name, desc, signature, exceptions);
      mw.visitCode();
      mw.visitVarInsn(ALOAD, 0);
      if (ReloadRegistry.getReloadCount() > 0) {
        ArrayHooks.emitArrayOriginal(mw);
      }
      mw.visitInsn(ARRAYLENGTH);
      mw.visitInsn(IRETURN);
      mw.visitMaxs(1,1);
      mw.visitEnd();
      return null;
    }
    return super.visitMethod(access, name, desc, signature, exceptions);
  }

}
