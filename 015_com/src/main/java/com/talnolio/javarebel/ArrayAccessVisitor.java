/*
 * Replaces the bodies of the helper methods arrayLoad, arrayStore and arrayLength with generated
 * bytecode and passes every other method through unchanged. Each body loads its arguments, then
 * either emits a plain array instruction or lets ArrayAccessHelper emit the access once
 * ModuleRegistry has counted a reload. Returning null from visitMethod keeps the original code of
 * a replaced method from being visited.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ModuleRegistry;

public class ArrayAccessVisitor extends ClassAdapter {

  public ArrayAccessVisitor(ClassVisitor cb) {
    super(cb);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature,
      String[] exceptions) {
    if (name.equals("arrayLoad")) {
      MethodVisitor cv = this.cv.visitMethod(access, name, desc, signature, exceptions);
      cv.visitCode();
      cv.visitVarInsn(25, 0);
      cv.visitVarInsn(21, 1);
      // With no reload counted, AALOAD reads the element directly from the array in local 0 at the
      // index in local 1.
      if (ModuleRegistry.getReloadCount() > 0) {
        ArrayAccessHelper.emitArrayLoad(cv);
      } else {
        cv.visitInsn(50);
      }
      cv.visitInsn(176);
      cv.visitMaxs(2, 2);
      cv.visitEnd();
      return null;
    }
    if (name.equals("arrayStore")) {
      MethodVisitor cv = this.cv.visitMethod(access, name, desc, signature, exceptions);
      cv.visitCode();
      cv.visitVarInsn(25, 0);
      cv.visitVarInsn(21, 1);
      cv.visitVarInsn(25, 2);
      if (ModuleRegistry.getReloadCount() > 0) {
        ArrayAccessHelper.emitArrayStore(cv);
      } else {
        cv.visitInsn(83);
      }
      cv.visitInsn(177);
      cv.visitMaxs(3, 3);
      cv.visitEnd();
      return null;
    }
    if (name.equals("arrayLength")) {
      MethodVisitor cv = this.cv.visitMethod(access, name, desc, signature, exceptions);
      cv.visitCode();
      cv.visitVarInsn(25, 0);
      if (ModuleRegistry.getReloadCount() > 0) {
        ArrayAccessHelper.emitArrayLength(cv);
      }
      cv.visitInsn(190);
      cv.visitInsn(172);
      cv.visitMaxs(1, 1);
      cv.visitEnd();
      return null;
    }
    return super.visitMethod(access, name, desc, signature, exceptions);
  }
}
