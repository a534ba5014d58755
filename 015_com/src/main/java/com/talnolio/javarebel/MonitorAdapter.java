/*
 * Replaces any getMonitor method with generated code and drops its original body. Whether the
 * monitor helper is emitted is decided when the class is transformed.
 */
package com.talnolio.javarebel;

public class MonitorAdapter extends ApiClassVisitor {
    public MonitorAdapter(ClassVisitor cv) {
        super(cv);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exceps) {
        if (name.equals("getMonitor")) {
            // Body: return this, passed through the monitor helper once a reload has happened
            MethodVisitor mv = cv.visitMethod(access, name, desc, sig, exceps);
            mv.visitCode();
            mv.visitVarInsn(25, 0);
            // Unlike the other adapters, this one ignores RebelFlags.isTriggerReload(); only a
            // reload generation above 0 adds the helper.
            if (com.talnolio.reload.ReloadController.getReloadGeneration() > 0) {
                MonitorEmitter.emitGetMonitor(mv);
            }
            mv.visitInsn(176);

            mv.visitMaxs(1, 1);
            mv.visitEnd();
            return null;
        }

        return super.visitMethod(access, name, desc, sig, exceps);
    }
}
