/*
 * Replaces getMonitor with a body that returns its receiver, passed first through
 * CurrentClassHooks.emitGetOrigin when ReloadRegistry reports a reload at transformation time;
 * other methods pass through.
 */
package com.talnolio.javarebel;

public class MonitorGetAdapter extends ClassAdapter implements Opcodes {

  public MonitorGetAdapter(ClassWriter cw) {
    super(cw);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    if (name.equals("getMonitor")) {
      MethodVisitor mw = cv.visitMethod(access, name, desc, signature, exceptions);
      mw.visitCode();
      mw.visitVarInsn(ALOAD, 0);

      if (ReloadRegistry.getReloadCount() > 0) {
        CurrentClassHooks.emitGetOrigin(mw);
      }

      mw.visitInsn(ARETURN);
      mw.visitMaxs(1,1);
      mw.visitEnd();
      // Null drops the incoming body, leaving only the stub.
      return null;
    } else {
      return super.visitMethod(access, name, desc, signature, exceptions);
    }
  }
}
