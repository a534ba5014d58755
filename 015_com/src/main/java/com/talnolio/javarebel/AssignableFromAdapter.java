/*
 * Class visitor that replaces the body of any method named isAssignableFrom with generated code.
 * When the class is transformed, it picks either the reload-aware helper or the plain
 * Class.isAssignableFrom call.
 */
package com.talnolio.javarebel;

public class AssignableFromAdapter extends ApiClassVisitor {
    public AssignableFromAdapter(ClassVisitor cv) {
        super(cv);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exceps) {
        if (name.equals("isAssignableFrom")) {
            // Body: load this and the argument, then either the reload-aware check or Class.isAssignableFrom
            MethodVisitor mv = cv.visitMethod(access, name, desc, sig, exceps);
            mv.visitCode();
            // This is evaluated once, when the class is transformed, not on each call: if no
            // reload is triggered and the generation is still 0, the plain call is baked in for
            // good.
            boolean isMultiVersionEnv = RebelFlags.isTriggerReload() || com.talnolio.reload.ReloadController.getReloadGeneration() > 0;
            mv.visitVarInsn(25, 0);
            mv.visitVarInsn(25, 1);
            if (isMultiVersionEnv) {
                ClassMirrorHelper.emitIsAssignableFrom(mv);
            } else {
                mv.visitMethodInsn(182, KnownNames.CLASS_INTERNAL,
                        "isAssignableFrom", "(Ljava/lang/Class;)Z", false);
            }
            mv.visitInsn(172);

            mv.visitMaxs(2, 2);
            mv.visitEnd();
            // Returning null means the reader does not visit the original body, so the code
            // written to cv above is the only body.
            return null;
        }

        return super.visitMethod(access, name, desc, sig, exceps);
    }
}
