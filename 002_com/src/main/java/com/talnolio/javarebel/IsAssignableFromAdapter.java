/*
 * Replaces the body of any method named isAssignableFrom. When reloads are triggered or a reload
 * generation exists at transform time, the receiver and the argument go to
 * ClassReflectionForwarding. Otherwise the body calls Class.isAssignableFrom directly. Other
 * methods pass through unchanged.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ReloadSupport;

public class IsAssignableFromAdapter extends DelegatingClassVisitor {

    public IsAssignableFromAdapter(ClassVisitor classVisitor) {
        super(classVisitor);
    }

    @Override
    public MethodVisitor visitMethod(int access, final String name, final String desc, String signature,
            String[] exceptions) {
        if (name.equals("isAssignableFrom")) {
            MethodVisitor e = delegate.visitMethod(access, name, desc, signature, exceptions);
            e.visitCode();
            // This is decided once during transformation, so a class transformed before the first
            // reload keeps the direct call for as long as it stays loaded.
            boolean classInfoAvailable = RebelFlags.isTriggerReload() || ReloadSupport.getReloadGeneration() > 0;
            e.visitVarInsn(Opcodes.ALOAD, 0);
            e.visitVarInsn(Opcodes.ALOAD, 1);
            if (classInfoAvailable) {
                ClassReflectionForwarding.emitIsAssignableFromInternal(e);
            } else {
                e.visitVarInsn(Opcodes.ALOAD, 0);
                e.visitVarInsn(Opcodes.ALOAD, 1);
                e.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.CLASS_NAME, "isAssignableFrom", "(Ljava/lang/Class;)Z", false);
            }
            e.visitInsn(Opcodes.IRETURN);
            e.visitMaxs(2, 2);
            e.visitEnd();
            // Returning null skips the method's existing instructions, so only the body written
            // above remains.
            return null;
        }

        return super.visitMethod(access, name, desc, signature, exceptions);
    }
}
