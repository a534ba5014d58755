/*
 * Replaces the body of any method named beforeReload with a constant boolean that is fixed when
 * the class is transformed. Every other method passes unchanged to the wrapped visitor.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ReloadSupport;

public class BeforeReloadAdapter extends DelegatingClassVisitor {

    public BeforeReloadAdapter(ClassVisitor classVisitor) {
        super(classVisitor);
    }

    @Override
    public MethodVisitor visitMethod(int access, final String name, final String desc, String signature,
            String[] exceptions) {
        if (name.equals("beforeReload")) {
            MethodVisitor e = cv.visitMethod(access, name, desc, signature, exceptions);
            e.visitCode();
            // The flag is true when reloads are triggered or a reload generation already exists;
            // the generated method then returns 0 (false), and otherwise 1 (true).
            boolean classInfoAvailable = RebelFlags.isTriggerReload() || ReloadSupport.getReloadGeneration() > 0;
            e.visitInsn(classInfoAvailable ? Opcodes.ICONST_0 : Opcodes.ICONST_1);
            e.visitInsn(Opcodes.IRETURN);
            e.visitMaxs(1, 1);
            e.visitEnd();
            // Returning null tells the reader to skip the method's existing instructions, so only
            // the body written above is emitted.
            return null;
        }

        return super.visitMethod(access, name, desc, signature, exceptions);
    }
}
