/*
 * Emits static calls to static-field helpers on RuntimeNames.STATIC_OWNER, passing the literal
 * opcode 184, which is invokestatic. Every descriptor except putFinalFieldFromOrigin's opens with
 * a CLASS_DESC value followed by a STRING_DESC value; that one puts an OBJECT_DESC first.
 * getStaticValue and getFinalFieldFromOrigin share one descriptor, and so do clearStaticState and
 * findAndUpdateStaticState.
 */
package com.talnolio.javarebel;

/**
 * Helper class for generating calls to static field methods.
 * Calls are emitted with opcode 184 (INVOKESTATIC).
 */
public class StaticFieldEmitter {

    public static final String getStaticValueName = "getStaticValue";

    public static final String getStaticValueDescriptor = "(" + RuntimeNames.CLASS_DESC + "" + RuntimeNames.STRING_DESC + ")" + RuntimeNames.OBJECT_DESC + "";

    public static void emitGetStaticValue(MethodVisitor me) {
        me.visitMethodInsn(184, RuntimeNames.STATIC_OWNER, getStaticValueName, getStaticValueDescriptor);
    }
    public static final String setStaticValueName = "setStaticValue";

    /**
     * Takes four arguments, CLASS_DESC, STRING_DESC, CLASS_DESC and OBJECT_DESC, and returns Z.
     * The last slot is a reference, so a primitive must be boxed before it is pushed.
     */
    public static final String setStaticValueDescriptor = "(" + RuntimeNames.CLASS_DESC + "" + RuntimeNames.STRING_DESC + "" + RuntimeNames.CLASS_DESC + ""
	    + RuntimeNames.OBJECT_DESC + ")Z";

    public static void emitSetStaticValue(MethodVisitor me) {
        me.visitMethodInsn(184, RuntimeNames.STATIC_OWNER, setStaticValueName, setStaticValueDescriptor);
    }
    public static final String clearStaticStateName = "clearStaticState";

    public static final String clearStaticStateDescriptor = "(" + RuntimeNames.CLASS_DESC + "" + RuntimeNames.STRING_DESC + ")V";

    public static void emitClearStaticState(MethodVisitor me) {
        me.visitMethodInsn(184, RuntimeNames.STATIC_OWNER, clearStaticStateName, clearStaticStateDescriptor);
    }
    public static final String findAndUpdateStaticStateName = "findAndUpdateStaticState";

    /**
     * This is identical to clearStaticStateDescriptor; the two calls differ only by name.
     */
    public static final String findAndUpdateStaticStateDescriptor = "(" + RuntimeNames.CLASS_DESC + "" + RuntimeNames.STRING_DESC + ")V";

    public static void emitFindAndUpdateStaticState(MethodVisitor me) {
        me.visitMethodInsn(184, RuntimeNames.STATIC_OWNER, findAndUpdateStaticStateName, findAndUpdateStaticStateDescriptor);
    }
    public static final String isInterfaceFieldInitNeededName = "isInterfaceFieldInitNeeded";

    /**
     * Two STRING_DESC values follow the CLASS_DESC value, so the stack reads class, string, string
     * before the call and holds a Z result afterwards.
     */
    public static final String isInterfaceFieldInitNeededDescriptor = "(" + RuntimeNames.CLASS_DESC + "" + RuntimeNames.STRING_DESC + "" + RuntimeNames.STRING_DESC + ")Z";

    public static void emitIsInterfaceFieldInitNeeded(MethodVisitor me) {
        me.visitMethodInsn(184, RuntimeNames.STATIC_OWNER, isInterfaceFieldInitNeededName, isInterfaceFieldInitNeededDescriptor);
    }

    public static final String putFinalFieldFromOriginName = "putFinalFieldFromOrigin";
    /**
     * Ends with the same CLASS_DESC and STRING_DESC arguments as getFinalFieldFromOrigin below,
     * with one OBJECT_DESC pushed before them and no result.
     */
    public static final String putFinalFieldFromOriginDescriptor = "(" + RuntimeNames.OBJECT_DESC + "" + RuntimeNames.CLASS_DESC + "" + RuntimeNames.STRING_DESC + ")V";

    public static void emitPutFinalFieldFromOrigin(MethodVisitor me) {
        me.visitMethodInsn(184, RuntimeNames.STATIC_OWNER, putFinalFieldFromOriginName, putFinalFieldFromOriginDescriptor);
    }

    public static final String getFinalFieldFromOriginName = "getFinalFieldFromOrigin";
    public static final String getFinalFieldFromOriginDescriptor = "(" + RuntimeNames.CLASS_DESC + "" + RuntimeNames.STRING_DESC + ")" + RuntimeNames.OBJECT_DESC + "";

    public static void emitGetFinalFieldFromOrigin(MethodVisitor me) {
        me.visitMethodInsn(184, RuntimeNames.STATIC_OWNER, getFinalFieldFromOriginName, getFinalFieldFromOriginDescriptor);
    }
}
