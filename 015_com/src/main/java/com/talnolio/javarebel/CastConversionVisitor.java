/*
 * Rewrites convertForCast and convertForInstanceOf. When a reload has been triggered or counted,
 * both arguments go to CastHelper, which emits the conversion; otherwise each method simply
 * returns its first argument. Both bodies are generated from scratch and null is returned, so
 * their original code is dropped. All other methods pass through.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ModuleRegistry;

public class CastConversionVisitor extends ClassAdapter {

  public CastConversionVisitor(ClassVisitor cb) {
    super(cb);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature,
      String[] exceptions) {
    if (name.equals("convertForCast")) {

      MethodVisitor cv = next.visitMethod(access, name, desc, signature, exceptions);
      cv.visitCode();
      Label fallbackLabel = new Label();
      cv.visitLabel(fallbackLabel);
      cv.visitJumpToLabel(1, fallbackLabel);
      // This is evaluated while the class is transformed, so the choice is baked into the emitted
      // body.
      boolean instrument = RebelFlags.isTriggerReload() || ModuleRegistry.getReloadCount() > 0;
      cv.visitVarInsn(25, 0);
      if (instrument) {
        cv.visitVarInsn(25, 1);
        CastHelper.emitCast(cv);
      }
      cv.visitInsn(176);
      cv.visitMaxs(2, 2);
      cv.visitEnd();
      return null;
    }
    if (name.equals("convertForInstanceOf")) {

      MethodVisitor cv = next.visitMethod(access, name, desc, signature, exceptions);
      cv.visitCode();
      boolean instrument = RebelFlags.isTriggerReload() || ModuleRegistry.getReloadCount() > 0;
      cv.visitVarInsn(25, 0);
      if (instrument) {
        cv.visitVarInsn(25, 1);
        CastHelper.emitInstanceOf(cv);
      }
      cv.visitInsn(176);
      cv.visitMaxs(2, 2);
      cv.visitEnd();
      return null;
    }

    return super.visitMethod(access, name, desc, signature, exceptions);
  }
}
