/*
 * Replaces the body of getMonitor so it returns its first argument, run first through code emitted
 * by MonitorHelper when ModuleRegistry has counted a reload; every other method passes through
 * unchanged.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ModuleRegistry;

public class MonitorAccessVisitor extends ClassAdapter {

  public MonitorAccessVisitor(ClassVisitor cb) {
    super(cb);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature,
      String[] exceptions) {
    if (name.equals("getMonitor")) {
      MethodVisitor cv = this.cv.visitMethod(access, name, desc, signature, exceptions);
      cv.visitCode();
      cv.visitVarInsn(25, 0);
      if (ModuleRegistry.getReloadCount() > 0) {
        MonitorHelper.emitGetMonitor(cv);
      }
      cv.visitInsn(176);
      cv.visitMaxs(1, 1);
      cv.visitEnd();
      return null;
    }
    return super.visitMethod(access, name, desc, signature, exceptions);
  }
}
