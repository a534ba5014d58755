/*
 * Replaces the bodies of five methods chosen by name (_jr$gOrg, _jr$gFOr, _jr$iCur, equals and
 * hashCode) and leaves all other methods unchanged. Each emitter takes the method visitor from the
 * chain, writes a complete body and returns null, so no existing instructions follow it. Whether
 * reload-aware bodies or plain ones are written is decided once, at transform time, from the
 * trigger-reload flag and the reload generation.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ReloadSupport;

public class ObjectMethodsAdapter extends DelegatingClassVisitor {

    public ObjectMethodsAdapter(ClassVisitor classVisitor) {
        super(classVisitor);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // Example: with the trigger flag off and generation 0 this is false, so every replaced
        // method gets its plain body.
        boolean classInfoAvailable = RebelFlags.isTriggerReload() || ReloadSupport.getReloadGeneration() > 0;
        // The visitor is obtained before the name checks, so the replacement bodies go into the
        // method that the downstream chain creates.
        MethodVisitor emitter = super.visitMethod(access, name, desc, signature, exceptions);

        if (name.equals("_jr$gOrg")) {
            return emitGetOrigin(classInfoAvailable, emitter);
        } else if (name.equals("_jr$gFOr")) {
            return emitGetFieldOrigin(classInfoAvailable, emitter);
        } else if (name.equals("_jr$iCur")) {
            return emitCurrentCheck(classInfoAvailable, emitter);
        } else if (name.equals("equals")) {
            return emitEquals(classInfoAvailable, emitter);
        } else if (name.equals("hashCode")) {
            return emitHashCode(classInfoAvailable, emitter);
        }

        return emitter;
    }

    /**
     * hashCode passes the receiver to HashCodeForwarding when reload info is available. Otherwise
     * it calls Object.hashCode with INVOKESPECIAL, which skips any override in between.
     */
    private MethodVisitor emitHashCode(boolean classInfoAvailable, MethodVisitor e) {
        e.visitCode();
        if (classInfoAvailable) {
            e.visitVarInsn(Opcodes.ALOAD, 0);
            HashCodeForwarding.emitGetObjectHashCode(e);
            e.visitInsn(Opcodes.IRETURN);
        } else {
            e.visitVarInsn(Opcodes.ALOAD, 0);
            e.visitMethodInsn(Opcodes.INVOKESPECIAL, ClassSetHolder.OBJECT_NAME, "hashCode", "()I", false);
            e.visitInsn(Opcodes.IRETURN);
        }
        e.visitMaxs(2, 2);
        e.visitEnd();
        return null;
    }

    /**
     * With reload info, equals returns false for any argument that is not a versioned-base
     * instance, including null. Otherwise the receiver and the cast argument go to
     * ObjectComparisonForwarding. Without reload info it calls Object.equals, which compares
     * identity.
     */
    private MethodVisitor emitEquals(boolean classInfoAvailable, MethodVisitor e) {
        e.visitCode();
        if (classInfoAvailable) {
            Label label = new Label();
            e.visitVarInsn(Opcodes.ALOAD, 1);
            e.visitTypeInsn(Opcodes.INSTANCEOF, ClassSetHolder.VERSIONED_BASE_NAME);
            e.visitJumpInsn(Opcodes.IFEQ, label);
            e.visitVarInsn(Opcodes.ALOAD, 0);
            e.visitVarInsn(Opcodes.ALOAD, 1);
            e.visitTypeInsn(Opcodes.CHECKCAST, ClassSetHolder.VERSIONED_BASE_NAME);
            ObjectComparisonForwarding.emitCompareObject(e);
            e.visitInsn(Opcodes.IRETURN);
            e.visitLabel(label);
            // At the jump target the locals and stack match method entry, since nothing was
            // stored, so F_SAME is enough.
            e.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
            e.visitInsn(Opcodes.ICONST_0);
            e.visitInsn(Opcodes.IRETURN);
        } else {
            e.visitVarInsn(Opcodes.ALOAD, 0);
            e.visitVarInsn(Opcodes.ALOAD, 1);
            e.visitMethodInsn(Opcodes.INVOKESPECIAL, ClassSetHolder.OBJECT_NAME, "equals", "(Ljava/lang/Object;)Z", false);
            e.visitInsn(Opcodes.IRETURN);
        }
        e.visitMaxs(2, 2);
        e.visitEnd();
        return null;
    }

    /**
     * With reload info, _jr$iCur returns false for a receiver that JrHookRefs reports as dummy.
     * Otherwise it returns the negation of the _jr$isRel field on the receiver's Class object.
     * Without reload info it always returns true.
     */
    private MethodVisitor emitCurrentCheck(boolean classInfoAvailable, MethodVisitor e) {
        e.visitCode();
        if (classInfoAvailable) {
            e.visitVarInsn(Opcodes.ALOAD, 0);
            JrHookRefs.emitIsDummy(e);
            Label label = new Label();
            e.visitJumpInsn(Opcodes.IFEQ, label);
            e.visitInsn(Opcodes.ICONST_0);
            e.visitInsn(Opcodes.IRETURN);
            e.visitLabel(label);
            // F_NEW declares the receiver as the versioned-base type with an empty stack, the
            // state the verifier sees at the jump target.
            e.visitFrame(Opcodes.F_NEW, 1, new Object[]{ClassSetHolder.VERSIONED_BASE_NAME}, 0, new Object[0]);
            e.visitVarInsn(Opcodes.ALOAD, 0);
            e.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.OBJECT_NAME, "getClass", "()" + ClassSetHolder.CLASS_DESC, false);
            e.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.CLASS_NAME, "_jr$isRel", "Z");
            // XOR with 1 flips the flag: _jr$isRel true (1) gives 0, and false (0) gives 1.
            e.visitInsn(Opcodes.ICONST_1);
            e.visitInsn(Opcodes.IXOR);
        } else {
            e.visitInsn(Opcodes.ICONST_1);
        }
        e.visitInsn(Opcodes.IRETURN);
        e.visitMaxs(2, 2);
        e.visitEnd();
        return null;
    }

    /**
     * With reload info, _jr$gFOr asks JrHookRefs for the receiver's shared object and returns that
     * object's getFieldOrigin result when it is non-null, or the receiver when it is null. Without
     * reload info the receiver is always returned.
     */
    private MethodVisitor emitGetFieldOrigin(boolean classInfoAvailable, MethodVisitor e) {
        e.visitCode();
        if (classInfoAvailable) {
            Label label = new Label();
            e.visitVarInsn(Opcodes.ALOAD, 0);
            JrHookRefs.emitGetShared(e);
            // Local slot 1 keeps the shared object, so the hook is called once and its result can
            // be tested and then used; a maxLocals of 2 covers this slot.
            e.visitVarInsn(Opcodes.ASTORE, 1);
            e.visitVarInsn(Opcodes.ALOAD, 1);
            e.visitJumpInsn(Opcodes.IFNULL, label);
            e.visitVarInsn(Opcodes.ALOAD, 1);
            e.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.SHARED_ORIGIN_NAME, "getFieldOrigin", "()" + ClassSetHolder.VERSIONED_BASE_DESC, false);
            e.visitInsn(Opcodes.ARETURN);
            e.visitLabel(label);
            e.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
            e.visitVarInsn(Opcodes.ALOAD, 0);
            e.visitInsn(Opcodes.ARETURN);
        } else {
            e.visitVarInsn(Opcodes.ALOAD, 0);
            e.visitInsn(Opcodes.ARETURN);
        }
        e.visitMaxs(2, 2);
        e.visitEnd();
        return null;
    }

    /**
     * _jr$gOrg has the same shape as _jr$gFOr but returns the shared object's getOrigin result,
     * and falls back to the receiver when there is no shared object.
     */
    private MethodVisitor emitGetOrigin(boolean classInfoAvailable, MethodVisitor e) {
        e.visitCode();
        if (classInfoAvailable) {
            Label label = new Label();
            e.visitVarInsn(Opcodes.ALOAD, 0);
            JrHookRefs.emitGetShared(e);
            e.visitVarInsn(Opcodes.ASTORE, 1);
            e.visitVarInsn(Opcodes.ALOAD, 1);
            e.visitJumpInsn(Opcodes.IFNULL, label);
            e.visitVarInsn(Opcodes.ALOAD, 1);
            e.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.SHARED_ORIGIN_NAME, "getOrigin", "()" + ClassSetHolder.VERSIONED_BASE_DESC, false);
            e.visitInsn(Opcodes.ARETURN);
            e.visitLabel(label);
            e.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
            e.visitVarInsn(Opcodes.ALOAD, 0);
            e.visitInsn(Opcodes.ARETURN);
        } else {
            e.visitVarInsn(Opcodes.ALOAD, 0);
            e.visitInsn(Opcodes.ARETURN);
        }
        e.visitMaxs(2, 2);
        e.visitEnd();
        return null;
    }
}
