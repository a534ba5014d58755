/*
 * Swaps the body of beforeReload for a stub that returns a constant chosen while the class is
 * transformed; other methods pass through untouched.
 */
package com.talnolio.javarebel;

/**
 * Rewrites beforeReload() to return 0 when reloading is active and 1 otherwise
 */
public class BeforeReloadAdapter extends ClassAdapter implements Opcodes {

  public BeforeReloadAdapter(ClassWriter cw) {
    super(cw);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    if (name.equals("beforeReload")) {
      MethodVisitor mw = cv.visitMethod(access, name, desc, signature, exceptions);
      mw.visitCode();
      // True when reload triggering is on or any reload has been counted; with triggering off and
      // a count of 0 it stays false, so the stub returns 1.
      boolean checkFlag = false;
      if (FeatureSettings.isTriggerReload()) {
        checkFlag = true;
      } else if (ReloadRegistry.getReloadCount() > 0) {
        checkFlag = true;
      }

      if (checkFlag) {
        mw.visitInsn(ICONST_0);
      } else {
        mw.visitInsn(ICONST_1);
      }

      mw.visitInsn(IRETURN);
      mw.visitMaxs(1, 1);
      mw.visitEnd();
      return null;
    } else {
      return super.visitMethod(access, name, desc, signature, exceptions);
    }
  }
}
