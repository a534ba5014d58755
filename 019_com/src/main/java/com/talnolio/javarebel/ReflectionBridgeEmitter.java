/*
 * Emits static calls to bridge helpers on RuntimeNames.BRIDGE_OWNER, each built from a name and
 * descriptor constant. getCurrentClass, getCurrentAnnotatedElement and
 * getCurrentGenericDeclaration each take and return one value of a single type, so each replaces
 * the top reference without changing the stack depth. getTypeParameters takes the
 * GENERIC_DECLARATION_DESC type that getCurrentGenericDeclaration returns, so its call can follow
 * that one directly. The reflect helpers take CLASS_DESC and STRING_DESC arguments and move values
 * as OBJECT_DESC references.
 */
package com.talnolio.javarebel;

/**
 * Helper class for generating calls to reflection bridge methods.
 * Calls are emitted with opcode 184 (INVOKESTATIC).
 */
public class ReflectionBridgeEmitter {
    public static final String convertArgsAndNameName = "convertArgsAndName";

    /**
     * Takes three arguments, a CLASS_DESC value, a STRING_DESC value and a CLASS_DESC array, and
     * returns one OBJECT_ARRAY_DESC value. convertArgs below is the same call without the
     * STRING_DESC value.
     */
    public static final String convertArgsAndNameDescriptor = "(" + RuntimeNames.CLASS_DESC + "" + RuntimeNames.STRING_DESC + "[" + RuntimeNames.CLASS_DESC + ")"
	    + RuntimeNames.OBJECT_ARRAY_DESC + "";

    public static void emitConvertArgsAndName(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.BRIDGE_OWNER, convertArgsAndNameName, convertArgsAndNameDescriptor);
    }

    public static final String convertArgsName = "convertArgs";

    public static final String convertArgsDescriptor = "(" + RuntimeNames.CLASS_DESC + "[" + RuntimeNames.CLASS_DESC + ")" + RuntimeNames.OBJECT_ARRAY_DESC + "";

    public static void emitConvertArgs(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.BRIDGE_OWNER, convertArgsName, convertArgsDescriptor);
    }

    public static final String getCurrentClassName = "getCurrentClass";

    public static final String getCurrentClassDescriptor = "(" + RuntimeNames.CLASS_DESC + ")" + RuntimeNames.CLASS_DESC + "";

    public static void emitGetCurrentClass(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.BRIDGE_OWNER, getCurrentClassName, getCurrentClassDescriptor);
    }

    public static final String getCurrentAnnotatedElementName = "getCurrentAnnotatedElement";

    public static final String getCurrentAnnotatedElementDescriptor = "(" + RuntimeNames.ANNOTATED_ELEMENT_DESC + ")" + RuntimeNames.ANNOTATED_ELEMENT_DESC + "";

    public static void emitGetCurrentAnnotatedElement(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.BRIDGE_OWNER, getCurrentAnnotatedElementName, getCurrentAnnotatedElementDescriptor);
    }

    public static final String getTypeParametersName = "getTypeParameters";

    public static final String getTypeParametersDescriptor = "(" + RuntimeNames.GENERIC_DECLARATION_DESC + ")[" + RuntimeNames.TYPE_VARIABLE_DESC + "";

    public static void emitGetTypeParameters(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.BRIDGE_OWNER, getTypeParametersName, getTypeParametersDescriptor);
    }

    public static final String getCurrentGenericDeclarationName = "getCurrentGenericDeclaration";

    public static final String getCurrentGenericDeclarationDescriptor = "(" + RuntimeNames.GENERIC_DECLARATION_DESC + ")" + RuntimeNames.GENERIC_DECLARATION_DESC + "";

    public static void emitGetCurrentGenericDeclaration(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.BRIDGE_OWNER, getCurrentGenericDeclarationName, getCurrentGenericDeclarationDescriptor);
    }

    public static final String reflectNewInstanceName = "reflectNewInstance";

    /**
     * Takes three arguments: a CLASS_DESC value, then a CLASS_DESC array, then an OBJECT_DESC
     * array. The two arrays occupy separate slots and must be pushed in that order.
     */
    public static final String reflectNewInstanceDescriptor = "(" + RuntimeNames.CLASS_DESC + "[" + RuntimeNames.CLASS_DESC + "[" + RuntimeNames.OBJECT_DESC + ")"
	    + RuntimeNames.OBJECT_DESC + "";

    public static void emitReflectNewInstance(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.BRIDGE_OWNER, reflectNewInstanceName, reflectNewInstanceDescriptor);
    }

    public static final String reflectInvokeName = "reflectInvoke";

    /**
     * Takes six arguments in this order: CLASS_DESC, STRING_DESC, a CLASS_DESC array, CLASS_DESC,
     * OBJECT_DESC and an OBJECT_DESC array. One OBJECT_DESC reference replaces them all.
     */
    public static final String reflectInvokeDescriptor = "(" + RuntimeNames.CLASS_DESC + "" + RuntimeNames.STRING_DESC + "[" + RuntimeNames.CLASS_DESC + ""
	    + RuntimeNames.CLASS_DESC + "" + RuntimeNames.OBJECT_DESC + "[" + RuntimeNames.OBJECT_DESC + ")" + RuntimeNames.OBJECT_DESC + "";

    public static void emitReflectInvoke(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.BRIDGE_OWNER, reflectInvokeName, reflectInvokeDescriptor);
    }

    public static final String reflectPutStaticName = "reflectPutStatic";

    /**
     * Takes four arguments and returns nothing; reflectPutField below takes the same four after
     * one extra leading OBJECT_DESC, five in all.
     */
    public static final String reflectPutStaticDescriptor = "(" + RuntimeNames.OBJECT_DESC + "" + RuntimeNames.CLASS_DESC + "" + RuntimeNames.STRING_DESC + ""
	    + RuntimeNames.CLASS_DESC + ")V";

    public static void emitReflectPutStatic(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.BRIDGE_OWNER, reflectPutStaticName, reflectPutStaticDescriptor);
    }

    public static final String reflectGetStaticName = "reflectGetStatic";

    /**
     * Takes three arguments; reflectGetField below takes the same three after one extra leading
     * OBJECT_DESC.
     */
    public static final String reflectGetStaticDescriptor = "(" + RuntimeNames.CLASS_DESC + "" + RuntimeNames.STRING_DESC + "" + RuntimeNames.CLASS_DESC + ")"
	    + RuntimeNames.OBJECT_DESC + "";

    public static void emitReflectGetStatic(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.BRIDGE_OWNER, reflectGetStaticName, reflectGetStaticDescriptor);
    }

    public static final String reflectPutFieldName = "reflectPutField";

    /**
     * Returns V, so all five arguments are popped and nothing is pushed, whereas the get forms
     * each leave one OBJECT_DESC reference.
     */
    public static final String reflectPutFieldDescriptor = "(" + RuntimeNames.OBJECT_DESC + "" + RuntimeNames.OBJECT_DESC + "" + RuntimeNames.CLASS_DESC + ""
	    + RuntimeNames.STRING_DESC + "" + RuntimeNames.CLASS_DESC + ")V";

    public static void emitReflectPutField(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.BRIDGE_OWNER, reflectPutFieldName, reflectPutFieldDescriptor);
    }

    public static final String reflectGetFieldName = "reflectGetField";

    public static final String reflectGetFieldDescriptor = "(" + RuntimeNames.OBJECT_DESC + "" + RuntimeNames.CLASS_DESC + "" + RuntimeNames.STRING_DESC + ""
	    + RuntimeNames.CLASS_DESC + ")" + RuntimeNames.OBJECT_DESC + "";

    public static void emitReflectGetField(MethodVisitor me) {
	me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.BRIDGE_OWNER, reflectGetFieldName, reflectGetFieldDescriptor);
    }
}
