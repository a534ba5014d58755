/*
 * Class visitor that rewrites any method named beforeReload so it returns a boolean constant fixed
 * at transformation time.
 */
package com.talnolio.javarebel;

public class BeforeReloadAdapter extends ApiClassVisitor {
    public BeforeReloadAdapter(ClassBuilder cv) {
        super(cv);
    }

    @Override
    public MethodBuilder visitMethod(int access, String name, String desc, String sig, String[] exceps) {
        if (name.equals("beforeReload")) {
            // Body: return false while reloading is active, true otherwise
            MethodBuilder mv = cv.visitMethod(access, name, desc, sig, exceps);
            mv.visitCode();
            boolean isMultiVersionEnv = RebelFlags.isTriggerReload() || com.talnolio.reload.ReloadController.getReloadGeneration() > 0;
            // 3 is ICONST_0 and 4 is ICONST_1. The value is frozen into the bytecode, so a reload
            // that starts later does not change an already transformed class.
            mv.visitInsn(isMultiVersionEnv ? 3 : 4);
            mv.visitInsn(172);
            mv.visitMaxs(1, 1);
            mv.visitEnd();
            // The null return stops the reader from visiting the original body.
            return null;
        }

        return super.visitMethod(access, name, desc, sig, exceps);
    }
}
