/*
 * Generates beforeReload as a constant body that returns 0 (ICONST_0) when RebelFlags requests a
 * reload trigger or ModuleRegistry has counted a reload, and 1 (ICONST_1) otherwise; the value is
 * fixed at transform time.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ModuleRegistry;

public class BeforeReloadVisitor extends ClassAdapter {

  public BeforeReloadVisitor(ClassVisitor cb) {
    super(cb);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature,
      String[] exceptions) {
    if (name.equals("beforeReload")) {
      MethodVisitor cv = this.cv.visitMethod(access, name, desc, signature, exceptions);
      cv.visitCode();
      // ICONST_0 / ICONST_1
      cv.visitInsn(RebelFlags.isTriggerReload() || ModuleRegistry.getReloadCount() > 0 ? 3
          : 4);
      cv.visitInsn(172);
      cv.visitMaxs(1, 1);
      cv.visitEnd();
      return null;
    }
    return super.visitMethod(access, name, desc, signature, exceptions);
  }
}
