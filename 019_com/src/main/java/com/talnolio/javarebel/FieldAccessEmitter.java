/*
 * Emits static calls to field helpers on RuntimeNames.FIELD_OWNER, each built from a name and
 * descriptor constant pair. Several descriptors combine an ACCESS_CONTEXT_DESC value with an int
 * argument. Three of them use a boolean array [Z: reflectiveSetClearState takes it as its last
 * argument, nullProxyState takes it alone, and hasAnyState takes it alone and returns Z.
 */
package com.talnolio.javarebel;

/**
 * Helper class to generate calls to access field methods.
 * Calls are emitted with opcode 184 (INVOKESTATIC).
 */
public class FieldAccessEmitter {

    public static final String fieldReadFallbackName = "fieldReadFallback";

    /**
     * Takes three arguments, pushed as the ACCESS_CONTEXT_DESC value, the CLASS_DESC value and
     * then an int, and returns one OBJECT_DESC reference.
     */
    public static final String fieldReadFallbackDescriptor = "(" + RuntimeNames.ACCESS_CONTEXT_DESC + "" + RuntimeNames.CLASS_DESC + "I)" + RuntimeNames.OBJECT_DESC + "";

    public static void emitFieldReadFallback(MethodVisitor me) {
        me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.FIELD_OWNER, fieldReadFallbackName, fieldReadFallbackDescriptor);
    }

    public static final String instanceFieldPutName = "instanceFieldPut";

    /**
     * Takes five arguments: ACCESS_CONTEXT_DESC, STRING_DESC, CLASS_DESC, an int and OBJECT_DESC.
     * The last slot accepts only a reference, so any primitive must be boxed before it is pushed.
     */
    public static final String instanceFieldPutDescriptor = "(" + RuntimeNames.ACCESS_CONTEXT_DESC + "" + RuntimeNames.STRING_DESC + "" + RuntimeNames.CLASS_DESC + "I"
	    + RuntimeNames.OBJECT_DESC + ")V";

    public static void emitInstanceFieldPut(MethodVisitor me) {
        me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.FIELD_OWNER, instanceFieldPutName, instanceFieldPutDescriptor);
    }

    public static final String isFieldInitNeededName = "isFieldInitNeeded";

    public static final String isFieldInitNeededDescriptor = "(" + RuntimeNames.CLASS_DESC + "" + RuntimeNames.ACCESS_CONTEXT_DESC + "" + RuntimeNames.STRING_DESC + "I)Z";

    public static void emitIsFieldInitNeeded(MethodVisitor me) {
        me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.FIELD_OWNER, isFieldInitNeededName, isFieldInitNeededDescriptor);
    }
    public static final String forceStateMigrateName = "forceStateMigrate";

    public static final String forceStateMigrateDescriptor = "(" + RuntimeNames.OBJECT_DESC + "Z)" + RuntimeNames.OBJECT_DESC + "";

    public static void emitForceStateMigrate(MethodVisitor me) {
        me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.FIELD_OWNER, forceStateMigrateName, forceStateMigrateDescriptor);
    }

    public static final String reflectiveSetClearStateName = "reflectiveSetClearState";

    public static final String reflectiveSetClearStateDescriptor = "(" + RuntimeNames.CLASS_DESC + "" + RuntimeNames.ACCESS_CONTEXT_DESC + "" + RuntimeNames.OBJECT_DESC
	    + "IZ[Z)" + RuntimeNames.OBJECT_DESC + "";

    public static final String nullProxyStateName = "nullProxyState";

    public static final String nullProxyStateDescriptor = "([Z)V";

    public static final String hasAnyStateName = "hasAnyState";

    public static final String hasAnyStateDescriptor = "([Z)Z";

    public static void emitReflectiveSetClearState(MethodVisitor me) {
        me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.FIELD_OWNER, reflectiveSetClearStateName, reflectiveSetClearStateDescriptor);
    }

    public static void emitNullProxyState(MethodVisitor me) {
        // The descriptor here is a literal equal to nullProxyStateDescriptor, not the constant
        // itself, so a change to that constant must be repeated here and in the hasAnyState
        // emitter below.
        me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.FIELD_OWNER, nullProxyStateName, "([Z)V");
    }

    public static void emitHasAnyState(MethodVisitor me) {
        me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.FIELD_OWNER, hasAnyStateName, "([Z)Z");
    }
}
