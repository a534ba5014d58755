/*
 * Class visitor that regenerates the bodies of _jr$gOrg, _jr$gFOr, _jr$iCur, equals and hashCode,
 * matched by name only; other methods pass through. For each, a flag chooses between reload-aware
 * code built from codegen helpers and a plain fallback: returning this, returning true, or calling
 * Object's method with INVOKESPECIAL. Each emitter writes a full body into the visitor from super
 * and returns null, so the reader never visits the original body.
 */
package com.talnolio.javarebel;

public class ObjectMethodsAdapter extends ApiClassVisitor {

    public ObjectMethodsAdapter(ClassVisitor cv) { super(cv); }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exceps) {
        // This is computed for every method, even those passed through. It is true when a reload
        // is triggered or the reload generation is above 0 at transformation time.
        boolean isMultiVersionEnv = RebelFlags.isTriggerReload()
                || com.talnolio.reload.ReloadController.getReloadGeneration() > 0;
        // The visitor is fetched before the name check, so the generated body goes where the
        // original would have gone.
        MethodVisitor mv = super.visitMethod(access, name, desc, sig, exceps);
        if (name.equals("_jr$gOrg")) {
            return emitGetOrigin(isMultiVersionEnv, mv);
        } else if (name.equals("_jr$gFOr")) {
            return emitGetFieldOrigin(isMultiVersionEnv, mv);
        } else if (name.equals("_jr$iCur")) {
            return emitIsCurrent(isMultiVersionEnv, mv);
        } else if (name.equals("equals")) {
            return emitEquals(isMultiVersionEnv, mv);
        } else if (name.equals("hashCode")) {
            return emitHashCode(isMultiVersionEnv, mv);
        }
        return mv;
    }

    // Body: reload-aware hash of this, or super.hashCode()
    private MethodVisitor emitHashCode(boolean isMultiVersionEnv, MethodVisitor mv) {
        mv.visitCode();
        if (isMultiVersionEnv) {
            mv.visitVarInsn(25, 0);
            HashCodeCodegen.emitHashCode(mv);
            mv.visitInsn(172);
        } else {
            mv.visitVarInsn(25, 0);
            mv.visitMethodInsn(183, ClassNames.OBJECT,
                "hashCode", "()I", false);
            mv.visitInsn(172);
        }

        mv.visitMaxs(2, 2);
        mv.visitEnd();
        return null;
    }

    // Body: false unless the argument is an instance, then the reload-aware comparison; or super.equals(arg)
    private MethodVisitor emitEquals(boolean isMultiVersionEnv, MethodVisitor mv) {
        mv.visitCode();
        if (isMultiVersionEnv) {
            Label notInstance = new Label();
            // INSTANCEOF (193) yields 0 for null or a foreign type, and IFEQ (153) then jumps to
            // return false, so null never reaches the helper.
            mv.visitVarInsn(25, 1);
            mv.visitTypeInsn(193, ClassNames.TARGET_TYPE);
            mv.visitJumpInsn(153, notInstance);
            mv.visitVarInsn(25, 0);
            mv.visitVarInsn(25, 1);
            // CHECKCAST (192) narrows the argument, so the helper receives this and the cast
            // argument, two slots, matching visitMaxs(2, 2).
            mv.visitTypeInsn(192, ClassNames.TARGET_TYPE);
            EqualsCodegen.emitEquals(mv);
            mv.visitInsn(172);
            mv.visitLabel(notInstance);
            // F_SAME (3): at notInstance the locals are those on entry and the stack is empty.
            mv.visitFrame(3, 0, null, 0, null);
            mv.visitInsn(3);
            mv.visitInsn(172);
        } else {
            mv.visitVarInsn(25, 0);
            mv.visitVarInsn(25, 1);
            mv.visitMethodInsn(183, ClassNames.OBJECT,
                "equals", "(Ljava/lang/Object;)Z", false);
            mv.visitInsn(172);
        }

        mv.visitMaxs(2, 2);
        mv.visitEnd();
        return null;
    }

    // Body: false if the helper check passes, otherwise !getClass()._jr$isRel; always true when not reloading
    private MethodVisitor emitIsCurrent(boolean isMultiVersionEnv, MethodVisitor mv) {
        mv.visitCode();
        if (isMultiVersionEnv) {
            mv.visitVarInsn(25, 0);
            // The helper result is tested with IFEQ: a non-zero value returns false at once, and
            // zero jumps to the version check.
            OriginCodegen.emitIsCurrent(mv);
            Label currentVersion = new Label();
            mv.visitJumpInsn(153, currentVersion);
            mv.visitInsn(3);
            mv.visitInsn(172);
            mv.visitLabel(currentVersion);
            // A full frame (-1) with only this, typed as TARGET_TYPE, in the locals, and an empty
            // stack.
            mv.visitFrame(-1, 1, new Object[] { ClassNames.TARGET_TYPE }, 0, new Object[0]);
            mv.visitVarInsn(25, 0);
            mv.visitMethodInsn(182, ClassNames.OBJECT,
                    "getClass", "()" + ClassNames.CLASS_DESC, false);
            mv.visitFieldInsn(180, ClassNames.CLASS, "_jr$isRel", "Z");
            // XOR (130) with 1 flips the loaded boolean: a _jr$isRel of 1 gives 0, and 0 gives 1.
            mv.visitInsn(4);
            mv.visitInsn(130);
        } else {
            // When not reloading, the constant 1 (true) reaches the shared IRETURN below.
            mv.visitInsn(4);
        }
        mv.visitInsn(172);
        mv.visitMaxs(2, 2);
        mv.visitEnd();
        return null;
    }

    // Body: the origin's getFieldOrigin() if an origin exists, else this
    private MethodVisitor emitGetFieldOrigin(boolean isMultiVersionEnv, MethodVisitor mv) {
        mv.visitCode();
        if (isMultiVersionEnv) {
            Label noOrigin = new Label();
            mv.visitVarInsn(25, 0);
            OriginCodegen.emitLoadOrigin(mv);
            // The origin is kept in local 1 (ASTORE, 58) so it can be null-tested and then used,
            // which is why maxLocals is 2.
            mv.visitVarInsn(58, 1);
            mv.visitVarInsn(25, 1);
            // IFNULL (198): with no origin, control jumps to returning this.
            mv.visitJumpInsn(198, noOrigin);
            mv.visitVarInsn(25, 1);
            mv.visitMethodInsn(182, ClassNames.FIELD_ORIGIN_OWNER,
                    "getFieldOrigin", "()" + ClassNames.ORIGIN_DESC, false);
            mv.visitInsn(176);
            mv.visitLabel(noOrigin);
            // F_SAME covers only the entry locals; local 1 is not read after this point, so
            // leaving it out of the frame is allowed.
            mv.visitFrame(3, 0, null, 0, null);
            mv.visitVarInsn(25, 0);
            mv.visitInsn(176);
        } else {
            mv.visitVarInsn(25, 0);
            mv.visitInsn(176);
        }
        mv.visitMaxs(2, 2);
        mv.visitEnd();
        return null;
    }

    // Body: the origin's getOrigin() if an origin exists, else this
    private MethodVisitor emitGetOrigin(boolean isMultiVersionEnv, MethodVisitor mv) {
        mv.visitCode();
        if (isMultiVersionEnv) {
            Label noOrigin = new Label();
            mv.visitVarInsn(25, 0);
            OriginCodegen.emitLoadOrigin(mv);
            mv.visitVarInsn(58, 1);
            mv.visitVarInsn(25, 1);
            mv.visitJumpInsn(198, noOrigin);
            // The same shape as emitGetFieldOrigin, except the call is getOrigin on ORIGIN_OWNER.
            mv.visitVarInsn(25, 1);
            mv.visitMethodInsn(182, ClassNames.ORIGIN_OWNER,
                    "getOrigin", "()" + ClassNames.ORIGIN_DESC, false);
            mv.visitInsn(176);
            mv.visitLabel(noOrigin);
            mv.visitFrame(3, 0, null, 0, null);
            mv.visitVarInsn(25, 0);
            mv.visitInsn(176);
        } else {
            mv.visitVarInsn(25, 0);
            mv.visitInsn(176);
        }
        mv.visitMaxs(2, 2);
        mv.visitEnd();
        return null;
    }
}
