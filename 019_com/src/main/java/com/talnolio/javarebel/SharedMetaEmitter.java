/*
 * Emits static calls to RuntimeNames.SHARED_OWNER. createShared takes an ACCESS_CONTEXT_DESC value
 * and returns SHARED_DESC. newMeta takes a CLASS_DESC value and an int and returns META_DESC, the
 * type that ReflectionAccessEmitter's invoke descriptors take first.
 */
package com.talnolio.javarebel;

/**
 * Helper class for generating calls to the shared meta methods.
 * Calls are emitted with opcode 184 (INVOKESTATIC).
 */
public class SharedMetaEmitter {
    public static final String createSharedName = "createShared";

    public static final String createSharedDescriptor = "(" + RuntimeNames.ACCESS_CONTEXT_DESC + ")" + RuntimeNames.SHARED_DESC + "";

    public static void emitCreateShared(MethodVisitor me) {
        me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.SHARED_OWNER, createSharedName, createSharedDescriptor);
    }

    public static final String newMetaName = "newMeta";

    public static final String newMetaDescriptor = "(" + RuntimeNames.CLASS_DESC + "I)" + RuntimeNames.META_DESC + "";

    public static void emitNewMeta(MethodVisitor me) {
        me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.SHARED_OWNER, newMetaName, newMetaDescriptor);
    }

}
