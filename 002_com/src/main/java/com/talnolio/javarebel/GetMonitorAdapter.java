/*
 * Replaces the body of any method named getMonitor so that it returns the receiver. If a reload
 * generation exists at transform time, it returns the value that OriginForwarding's code derives
 * from the receiver. Other methods pass through.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ReloadSupport;

public class GetMonitorAdapter extends DelegatingClassVisitor {

    public GetMonitorAdapter(ClassVisitor classVisitor) {
        super(classVisitor);
    }

    @Override
    public MethodVisitor visitMethod(int access, final String name, final String desc, String signature,
            String[] exceptions) {
        if (name.equals("getMonitor")) {
            MethodVisitor e = delegate.visitMethod(access, name, desc, signature, exceptions);
            e.visitCode();
            e.visitVarInsn(Opcodes.ALOAD, 0);
            // This is checked once, during transformation: with generation 0 the emitted body is
            // just ALOAD 0 followed by ARETURN.
            if (ReloadSupport.getReloadGeneration() > 0) {
                OriginForwarding.emitGetOriginOrClass(e);
            }
            e.visitInsn(Opcodes.ARETURN);
            e.visitMaxs(1, 1);
            e.visitEnd();
            return null;
        }

        return super.visitMethod(access, name, desc, signature, exceptions);
    }
}
